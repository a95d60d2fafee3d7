import org.junit.jupiter.api.Test
import com.badlogic.gdx.Input.Keys
import levelMain.*

class ScratchSim:
  def lvl(s: LevelScene): Level =
    val f = classOf[LevelScene].getDeclaredFields.find(_.getName.startsWith("level")).filter(_.getType == classOf[Level]).getOrElse(classOf[LevelScene].getDeclaredFields.find(_.getType == classOf[Level]).get)
    f.setAccessible(true); f.get(s).asInstanceOf[Level]
  def outcome(s: LevelScene) =
    val f = classOf[LevelScene].getDeclaredFields.find(_.getName.contains("outcome")).get
    f.setAccessible(true); f.get(s)
  def show(s: LevelScene): String =
    val l = lvl(s)
    val sb = StringBuilder()
    for y <- (0 until l.rows).reverse do
      for x <- 0 until l.cols do
        val es = (l.sightEntities ++ l.passthroughEntities).filter(e => e.getTile() == Tile(x, y))
        val c = es.sortBy(-_.getLayer()).headOption match
          case Some(h: Hero) => h.direction match { case Direction.Left => '<'; case Direction.Right => '>'; case Direction.Up => '^'; case Direction.Down => 'v' }
          case Some(_: Demon) => '@'
          case Some(_: Wall) => '#'
          case Some(_: GlassWall) => '='
          case Some(_: Goal) => 'G'
          case Some(c: Chest) => if c.isOpened() then 'c' else 'C'
          case Some(_: Crate) => 'B'
          case Some(_: Mirror) => 'M'
          case Some(c: Cobweb) => if c.isBroken() then ',' else 'W'
          case Some(_: Spikes) => 'X'
          case Some(_: Door) => 'D'
          case Some(_) => '?'
          case None => l.tileAt(Tile(x, y)) match
            case FloorTile.Empty => ' '
            case FloorTile.Ice(_) => '~'
            case FloorTile.Hole(_) => 'o'
            case w: FloorTile.WillFall => if w.falling then '!' else '_'
            case _ => '.'
        sb += c
      sb += '\n'
    sb.toString

  @Test def sim(): Unit =
    val s = GdxHarness.preview(System.getProperty("lvl"))
    val keys = Map('L' -> Keys.LEFT, 'R' -> Keys.RIGHT, 'U' -> Keys.UP, 'D' -> Keys.DOWN, 'S' -> Keys.SPACE, 'E' -> Keys.ENTER)
    println(show(s))
    for m <- System.getProperty("moves", "") do
      GdxHarness.step(s.update(_, None), 60, keys(m))
      println(s"after $m: ${outcome(s)}"); println(show(s))
