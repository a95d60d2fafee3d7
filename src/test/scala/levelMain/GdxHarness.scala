package levelMain

import com.badlogic.gdx.{ApplicationAdapter, Gdx, Input}
import com.badlogic.gdx.backends.headless.{HeadlessApplication, HeadlessApplicationConfiguration}
import com.badlogic.gdx.graphics.GL20
import edu.cornell.gdiac.assets.AssetDirectory

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.IntBuffer
import scala.collection.mutable

/**
 * Starts LibGDX's headless backend once, with a GL that does nothing but report shaders as built
 * (so textures and sprite batches can be made) and an Input whose keys the test presses.
 */
object GdxHarness:
  val pressed = mutable.Set[Int]()
  val justPressed = mutable.Set[Int]()

  def stub[T](kind: Class[T], answer: (String, Array[AnyRef]) => AnyRef = (_, _) => null): T =
    Proxy.newProxyInstance(kind.getClassLoader, Array(kind), new InvocationHandler:
      def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef =
        val result = answer(method.getName, if args == null then Array() else args)
        if result != null then result
        else method.getReturnType match
          case java.lang.Boolean.TYPE => java.lang.Boolean.FALSE
          case java.lang.Integer.TYPE => Integer.valueOf(0)
          case java.lang.Float.TYPE => java.lang.Float.valueOf(0)
          case java.lang.Long.TYPE => java.lang.Long.valueOf(0)
          case _ => null
    ).asInstanceOf[T]

  lazy val assets: AssetDirectory =
    HeadlessApplication(new ApplicationAdapter {}, HeadlessApplicationConfiguration())
    Gdx.gl = stub(classOf[GL20], (name, args) =>
      if name == "glGetShaderiv" || name == "glGetProgramiv" then
        val status = args(1).asInstanceOf[Int] == GL20.GL_COMPILE_STATUS || args(1).asInstanceOf[Int] == GL20.GL_LINK_STATUS
        args(2).asInstanceOf[IntBuffer].put(0, if status then 1 else 0)
      if name.startsWith("glCreate") then Integer.valueOf(1) else null)
    Gdx.gl20 = Gdx.gl
    Gdx.input = stub(classOf[Input], (name, args) => name match
      case "isKeyPressed" => Boolean.box(pressed.contains(args(0).asInstanceOf[Int]))
      case "isKeyJustPressed" =>
        val key = args(0).asInstanceOf[Int]
        Boolean.box(justPressed.contains(key) || (key == Input.Keys.ANY_KEY && justPressed.nonEmpty))
      case _ => null)
    val directory = AssetDirectory("assets.json")
    directory.loadAssets()
    directory.finishLoading()
    directory

  def field[T](owner: AnyRef, name: String): T =
    val f = owner.getClass.getDeclaredField(name)
    f.setAccessible(true)
    f.get(owner).asInstanceOf[T]

  def setField(owner: AnyRef, name: String, value: Any): Unit =
    val f = owner.getClass.getDeclaredField(name)
    f.setAccessible(true)
    f.set(owner, value)

  /** Runs frames of 1/60 s, the keys pressed on the first. */
  def step(update: Float => Unit, frames: Int = 1, keys: Int*): Unit =
    justPressed ++= keys; pressed ++= keys
    for i <- 0 until frames do
      update(1 / 60f)
      justPressed.clear(); pressed --= keys

  /** One demon action: the key pressed, then a second for the hero's turns. */
  def act(scene: LevelScene, key: Int): Unit = step(scene.update(_, None), 60, key)

  def level(scene: LevelScene): Level = field[Level](scene, "level")

  /** A level scene entered as the game enters it, or on a level file as -Dpreview.level opens it, faded in. */
  def enter(preview: String = null, floor: Option[Int] = None): LevelScene =
    val scene = LevelScene(assets)
    scene.levelSelectFloor = floor
    if preview != null then System.setProperty("preview.level", preview)
    try scene.enter() finally System.clearProperty("preview.level")
    scene.resize(1280, 720)
    step(scene.update(_, None), 150)
    scene
