/*
 * Runs the libGDX application. create loads all assets up front and builds each scene once. Every
 * render frame first applies any queued navigation, then times the frame, rescans for a game
 * controller about once a second, and updates and draws the active scene. Scenes never switch
 * directly: leave returns a Nav, Main disposes that scene and stores the Nav in nav, and the next
 * frame acts on it. resize holds the window to the aspect ratio defined in scene.scala.
 */
package main

import scala.language.unsafeNulls

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.controllers.{Controllers, Controller}
import edu.cornell.gdiac.graphics.SpriteBatch
import com.badlogic.gdx.Gdx
import edu.cornell.gdiac.assets.AssetDirectory

import start.StartScene
import intro.IntroScene
import levelMain.LevelScene
import levelSelect.LevelSelectScene
import credits.CreditsScene

/**
 * Seconds between controller rescans. render counts this down using the frame delta.
 */
private val CONTROLLER_TIME: Float = 1

enum Nav:
    case Load(destination: Nav)
    case IntroCutscene
    case Start
    case Level
    case Credits
    case LevelSelect
    case LevelSelectLevel(floor: Int)
final class Main() extends ApplicationListener:
    private var batch: SpriteBatch = _
    private var lastTime: Long = 0
    private var controller: Option[Controller] = None
    private var assetDirectory: AssetDirectory = _
    private var currentScene: Option[Scene] = None
    private var levelScene: LevelScene = _
    private var loadingScene: Scene = _
    private var startScene: Scene = _
    private var introScene: Scene = _
    private var creditsScene: Scene = _
    private var levelSelectScene: Scene = _
    private var controllerTimer: Float = 0

    // This following value is here to switch scenes
    private var nav: Option[Nav] = None

    override def create(): Unit =
        batch = SpriteBatch()
        // Load assets
        assetDirectory = new AssetDirectory("assets.json")
        assetDirectory.loadAssets()
        assetDirectory.finishLoading()

        // Initialize Scenes
        levelScene = LevelScene(assetDirectory)
        startScene = StartScene(assetDirectory)
        introScene = IntroScene(assetDirectory)
        creditsScene = CreditsScene(assetDirectory)
        levelSelectScene = LevelSelectScene(assetDirectory)
        // The start is queued through Load, so the first scene switch happens on a later render.
        // If the preview.level system property is set, the level scene opens instead of the start
        // scene.
        nav = Some(
            Nav.Load(
                if System.getProperty("preview.level") != null
                then Nav.Level
                else Nav.Start
            )
        )

    /**
     * The scene becomes current before enter runs. resize then gives it the live window size,
     * since it may have changed while another scene was active.
     */
    def switchTo(scene: Scene): Unit =
        currentScene = Some(scene)
        scene.enter()
        scene.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight())

    override def render(): Unit =
        import Nav.*

        nav match
            case Some(nav) =>
                // nav is cleared before dispatch so that Load can queue its destination, which is
                // then handled on the next frame.
                this.nav = None
                nav match
                    case Load(destination) =>
                        this.nav = Some(destination)

                    case IntroCutscene =>
                        switchTo(introScene)
                    case Start =>
                        switchTo(startScene)
                    case Level =>
                        // Plain Level clears any floor stored earlier. LevelSelectLevel stores the
                        // chosen floor before the scene enters.
                        levelScene.levelSelectFloor = None
                        switchTo(levelScene)
                    case LevelSelectLevel(floor) =>
                        levelScene.levelSelectFloor = Some(floor)
                        switchTo(levelScene)
                    case Credits =>
                        switchTo(creditsScene)
                    case LevelSelect =>
                        switchTo(levelSelectScene)

            case None => ()

        val currentTime = System.currentTimeMillis
        // Converts milliseconds to seconds; for example, 16 ms becomes 0.016.
        val delta = (currentTime - lastTime) / 1000f
        lastTime = currentTime

        // Only the first connected controller is used. When none are connected, scenes get None
        // until a rescan finds one.
        if controllerTimer <= 0 then
            controllerTimer = CONTROLLER_TIME
            controller =
                if Controllers.getControllers().isEmpty
                then None
                else Some(Controllers.getControllers().get(0))
        controllerTimer -= delta

        // A scene that returns a Nav is disposed and is not drawn that frame. currentScene stays
        // empty until the queued Nav is applied on the next render.
        currentScene
            .foreach(scene =>
                scene.update(delta, controller)
                scene.leave() match
                    case None => scene.draw(batch)
                    case Some(nav) =>
                        scene.dispose()
                        currentScene = None
                        this.nav = Some(nav)
            )

    override def resize(width: Int, height: Int): Unit =
        // Change window height to keep constant aspect ratio. This
        // negiliblty changes the actual ratio but whatever
        val aspectHeight = (width * 1f * ASPECT_HEIGHT / ASPECT_WIDTH).toInt
        Gdx.graphics.setWindowedMode(width, aspectHeight);
        if currentScene.nonEmpty
        then currentScene.get.resize(width, aspectHeight)

    override def pause(): Unit = ()
    override def resume(): Unit = ()
    override def dispose(): Unit =
        // assetDirectory is still null if dispose runs before create.
        if assetDirectory != null then
            assetDirectory.unloadAssets()
            assetDirectory.dispose()

        if currentScene.nonEmpty then currentScene.get.dispose()
        batch.dispose()
