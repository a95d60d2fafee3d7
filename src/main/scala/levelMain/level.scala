/*
 * Turns level JSON into a playable Level. jsoniter codecs decode sprite_map.json, tower.json and
 * level files, and SpriteMap resolves sprite names to sheet cells. loadLevel walks the grid to
 * build a flat floor array and the entities standing on it, then adds the hero, demon and mirrors
 * from the entity list. Level stores its tiles row-major with y counted from the bottom. Its
 * tileAt and setTileAt check the grid bounds, so callers can probe neighbours freely, and reads
 * off the grid return a hole. Props come from the JSON when given; otherwise they are generated
 * from the built floor and entity lists.
 */
package levelMain

import com.github.plokhotnyuk.jsoniter_scala.core.JsonValueCodec
import com.github.plokhotnyuk.jsoniter_scala.macros.JsonCodecMaker
import main.JsoniterSyntaticSugar

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
 * A cell of a theme's spritesheet.
 */
final case class Sprite(row: Int, col: Int)

/**
 * sprite_map.json: the sheet's grid and each sprite's [row, col].
 */
final case class SpriteMapJson(rows: Int, cols: Int, sprites: Map[String, (Int, Int)])
object SpriteMapJson:
  /**
   * The codec is built at compile time by jsoniter's macro; each sprite's [row, col] array decodes
   * as a tuple.
   */
  given JsonValueCodec[SpriteMapJson] = JsonCodecMaker.make

/**
 * Wraps the decoded sheet so that lookups return Sprite cells; rows and cols copy the sheet's grid
 * size.
 */
final class SpriteMap(spriteMapJson: SpriteMapJson):
  val rows: Int = spriteMapJson.rows
  val cols: Int = spriteMapJson.cols
  /**
   * Gives None for an absent name; loadLevel uses it for the optional hero_ice_ sprites.
   */
  def getOption(name: String): Option[Sprite] =
    spriteMapJson.sprites.get(name).map((row, col) => Sprite(row, col))
  /**
   * Strict lookup: a missing name throws NoSuchElementException naming the sprite, so a bad key
   * stops the load.
   */
  def apply(name: String): Sprite =
    getOption(name).getOrElse(throw new NoSuchElementException("No sprite named " + name))

final case class DialogueLine(text: String, face: String)
final case class PositionJson(x: Int, y: Int)
final case class PropJson(`type`: String, position: PositionJson)

/**
 * An entity that needs more than its grid letter: the hero and demon (direction) and mirrors
 * (orientation, one of NE, NW, SE, SW).
 */
final case class EntityJson(
    `type`: String,
    x: Int,
    y: Int,
    direction: Option[String] = None,
    orientation: Option[String] = None
)

/**
 * grid holds one string per row, the top row first, one letter per tile: ' ' no floor, '.' floor,
 * '~' ice, '_' floor that falls, 'o' hole; on floor, '#' wall, '=' glass wall, 'G' goal, 'C' chest,
 * 'B' crate, 'W' cobweb, '^' spikes, 'D' door.
 */
final case class LevelJson(
    name: String,
    grid: Seq[String],
    entities: Seq[EntityJson],
    dialogue: Option[Seq[DialogueLine]] = None,
    props: Option[Seq[PropJson]] = None
)
private object JsonSugar extends JsoniterSyntaticSugar
object LevelJson:
  import JsonSugar.*
  given JsonValueCodec[LevelJson] = JsonCodecMaker.make
  /**
   * Decodes any type that has a codec in scope, not only LevelJson; the level-select scene and the
   * tests use it for TowerJson and SpriteMapJson too.
   */
  def fromJson[T: JsonValueCodec](json: String): Try[T] = json.fromJson[T]

/**
 * levelSelect falls back to the one-door select level when a floor in tower.json omits it.
 */
final case class FloorJson(theme: String, levels: Array[String], levelSelect: String = "levels/one_door_select.json")
final case class TowerJson(floors: Seq[FloorJson])
object TowerJson:
  given JsonValueCodec[TowerJson] = JsonCodecMaker.make

enum FallTrigger:
  case HeroActivated
  case DemonActivated

enum FloorTile:
  case Empty
  case Floor(sprite: Sprite)
  case Ice(sprite: Sprite)
  case Hole(sprite: Sprite)
  /**
   * loadLevel always builds this tile with falling false and no trigger.
   */
  case WillFall(sprite: Sprite, falling: Boolean, fallTrigger: Option[FallTrigger])

  /**
   * Empty is the only case without a sprite, so None marks a tile that draws nothing.
   */
  def getSprite: Option[Sprite] =
    this match
      case Empty => None
      case Floor(sprite) => Some(sprite)
      case Ice(sprite) => Some(sprite)
      case Hole(sprite) => Some(sprite)
      case WillFall(sprite, _, _) => Some(sprite)

/**
 * A tile outside the grid reads as a hole, so it stops every move. It is never drawn.
 */
private val OUTSIDE_GRID = FloorTile.Hole(Sprite(0, 0))

/**
 * floor holds cols*rows tiles, index y*cols+x, with y = 0 as the bottom row, the way loadLevel
 * fills it. loadLevel puts walls, glass, goals, chests, crates, spikes, the hero, the demon and
 * mirrors in sightEntities, and cobwebs and doors in passthroughEntities.
 */
final class Level(
    val name: String,
    val cols: Int,
    val rows: Int,
    val floor: ArrayBuffer[FloorTile],
    val sightEntities: ArrayBuffer[Entity],
    val passthroughEntities: ArrayBuffer[Entity],
    val props: ArrayBuffer[Prop]
):
  /**
   * Both coordinates must be non-negative and below the width and height; with cols 9, x = 9 is
   * already outside.
   */
  private def inGrid(tile: Tile): Boolean =
    tile.x >= 0 && tile.y >= 0 && tile.x < cols && tile.y < rows

  def tileAt(tile: Tile): FloorTile =
    // Example: with cols 9, tile (2,1) reads index 1*9+2 = 11. Tile (-1,0) returns OUTSIDE_GRID
    // instead of wrapping to the last tile of the row below.
    if inGrid(tile) then floor(tile.y * cols + tile.x) else OUTSIDE_GRID

  def setTileAt(tile: Tile, floorTile: FloorTile): Unit =
    // Writes outside the grid are dropped without error, which matches how tileAt handles reads
    // outside it.
    if inGrid(tile) then floor(tile.y * cols + tile.x) = floorTile

  /**
   * False off the grid, since tileAt returns a hole there.
   */
  def isIceAt(tile: Tile): Boolean = tileAt(tile).isInstanceOf[FloorTile.Ice]

/**
 * perDirection and the hero's ice sprites build their arrays in this left, up, right, down order.
 */
private val DIRECTION_NAMES = Array("left", "up", "right", "down")

/**
 * Every sprite name used here must exist in spriteMap, because apply throws on a miss; only the
 * hero_ice_ sprites may be absent. playPoof goes straight to the demon and doorPopupSprites
 * straight to the hero.
 */
def loadLevel(levelJson: LevelJson, spriteMap: SpriteMap, playPoof: Boolean, doorPopupSprites: Array[Sprite]): Level =
  // Names are numbered from 1: frames("crate", 4) looks up crate1 to crate4.
  def frames(name: String, count: Int): Array[Sprite] = (1 to count).map(i => spriteMap(name + i)).toArray
  // For "hero" this yields four two-frame arrays, from hero_left1 and hero_left2 through
  // hero_down1 and hero_down2.
  def perDirection(name: String): Array[Array[Sprite]] = DIRECTION_NAMES.map(dir => frames(name + "_" + dir, 2))

  val rows = levelJson.grid.length
  // The width is the longest row, and shorter rows are padded with ' ' below, so ragged grids
  // still load. An empty grid throws here, because max needs at least one element.
  val cols = levelJson.grid.map(_.length).max
  val floor = ArrayBuffer[FloorTile]()
  val sightEntities = ArrayBuffer[Entity]()
  val passthroughEntities = ArrayBuffer[Entity]()

  // x varies fastest, so tiles are appended in the same row-major order that tileAt indexes.
  for (y <- 0 until rows; x <- 0 until cols) {
    // The grid's first string is the top row, and y grows upward.
    val letter = levelJson.grid(rows - 1 - y).lift(x).getOrElse(' ')
    val tile = Tile(x, y)
    // Any letter other than the four floor kinds, including the entity letters and any unknown
    // letter, lays plain floor.
    floor += (letter match
      case ' ' => FloorTile.Empty
      case '~' => FloorTile.Ice(spriteMap("ice"))
      case '_' => FloorTile.WillFall(spriteMap("will_fall"), false, None)
      case 'o' => FloorTile.Hole(spriteMap("falling_block8"))
      case _ => FloorTile.Floor(spriteMap("floor")))
    // A second match adds the entity that stands on that floor; the floor-only letters add none.
    letter match
      case '#' => sightEntities += Wall(tile, spriteMap("wall"))
      case '=' => sightEntities += GlassWall(tile, spriteMap("glass_wall"))
      case 'G' => sightEntities += Goal(tile, spriteMap("goal"))
      case 'C' => sightEntities += Chest(tile, spriteMap("chest"), frames("chest_open", 4))
      case 'B' => sightEntities += Crate(tile, frames("crate", 4))
      case '^' => sightEntities += Spikes(tile, frames("spikes", 4))
      case 'W' => passthroughEntities += Cobweb(tile, frames("cobweb", 4))
      case 'D' => passthroughEntities += Door(tile, spriteMap("door"))
      case _ => ()
  }

  // These entities have no grid letter. Their x and y go straight into Tile, so they use the same
  // bottom-up y as the grid.
  for (entity <- levelJson.entities) {
    val tile = Tile(entity.x, entity.y)
    // Any type other than hero, demon or mirror matches no case and throws a MatchError. A
    // mirror's orientation must be present and must name a MirrorOrientation value.
    sightEntities += (entity.`type` match
      case "hero" =>
        Hero(
          tile,
          Direction.fromString(entity.direction),
          DIRECTION_NAMES.map(dir => spriteMap.getOption("hero_ice_" + dir)),
          perDirection("hero"),
          frames("popup_demon", 4),
          frames("popup_chest", 4),
          doorPopupSprites
        )
      case "demon" =>
        Demon(tile, Direction.fromString(entity.direction), perDirection("demon"), frames("poof", 4), playPoof, frames("dust", 3))
      case "mirror" =>
        val orientation = MirrorOrientation.valueOf(entity.orientation.get)
        val name = "mirror_" + orientation.toString.toLowerCase + "_"
        Mirror(tile, orientation, Array(spriteMap(name + "normal")), Array(spriteMap(name + "chest")), Array(spriteMap(name + "demon"))))
  }

  // Props listed in the JSON take precedence; generateProps runs only when the props key is
  // absent.
  val props = levelJson.props match
    case Some(propSpecs) => loadPropsFromJson(propSpecs, sightEntities, spriteMap)
    case None => generateProps(floor, cols, rows, passthroughEntities, sightEntities, spriteMap)

  Level(levelJson.name, cols, rows, floor, sightEntities, passthroughEntities, props)
