import com.badlogic.gdx.{ApplicationAdapter, Gdx, Input}
import com.badlogic.gdx.backends.headless.{HeadlessApplication, HeadlessApplicationConfiguration}
import com.badlogic.gdx.graphics.{GL20, GL30}
import edu.cornell.gdiac.assets.AssetDirectory
import levelMain.LevelScene
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import scala.collection.mutable

/**
 * Starts LibGDX's headless backend once, with a GL that does nothing (so textures can be made) and
 * an Input whose keys the test presses.
 */
object GdxHarness:
  val pressed = mutable.Set[Int]()
  val justPressed = mutable.Set[Int]()

  private def stub[T](kind: Class[T], answer: (String, Array[AnyRef]) => AnyRef): T =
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
    val gl = stub(classOf[GL30], (_, _) => null)
    Gdx.gl = gl; Gdx.gl20 = gl; Gdx.gl30 = gl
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

  /** Runs frames of 1/60 s, the keys pressed on the first. */
  def step(update: Float => Unit, frames: Int = 1, keys: Int*): Unit =
    justPressed ++= keys; pressed ++= keys
    for i <- 0 until frames do
      update(1 / 60f)
      justPressed.clear(); pressed --= keys

  /** A level scene entered on a level file, as -Dpreview.level opens it, faded in. */
  def preview(path: String): LevelScene =
    val scene = LevelScene(assets)
    System.setProperty("preview.level", path)
    try scene.enter() finally System.clearProperty("preview.level")
    scene.resize(1280, 720)
    step(scene.update(_, None), 150)
    scene
