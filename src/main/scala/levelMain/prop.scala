package levelMain

import main.{ASPECT_HEIGHT, ASPECT_WIDTH}

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable
import scala.util.Random

sealed trait Prop {
    def getTile(): Tile
    def getSprite(): Sprite
    def update(delta: Float): Unit = {}
    def layer: Int = 0 // 0 = floor, 1 = wall
    def pixelOffsetY: Int = 0 // Vertical pixel offset within the tile
}

final class StaticProp(val tile: Tile, sprite: Sprite) extends Prop {
    def getTile(): Tile = tile
    def getSprite(): Sprite = sprite
}

val FIRE_FRAME_DURATION = 0.1f

val PROP_MIN_SPACING = 3
val PROP_MIN_COUNT = 4
val PROP_MAX_COUNT = 8
val FIRE_ON_PILLAR_CHANCE = 0.7f
val FIRE_ON_WALL_CHANCE = 0.2f
val MAX_WALL_FIRES = 3

/** Converts PropJson specs into runtime Prop instances. */
def loadPropsFromJson(propSpecs: Seq[PropJson], sightEntities: ArrayBuffer[Entity], spriteMap: SpriteMap): ArrayBuffer[Prop] = {
    val wallPositions = sightEntities.collect { case w: Wall => (w.getTile().x, w.getTile().y) }.toSet
    val props = ArrayBuffer[Prop]()
    val fireFrames = (1 to 6).map(i => spriteMap(s"fire$i")).toArray
    val lanturnFrames = (1 to 5).map(i => spriteMap(s"lanturn$i")).toArray

    for (spec <- propSpecs) {
        val t = Tile(spec.position.x, spec.position.y)
        spec.`type` match {
            case s if s.startsWith("fire") =>
                val onWall = wallPositions.contains((t.x, t.y))
                // Fires on wall tiles use the same wall layer and 12-pixel lift as generated wall
                // torches.
                val (layer, offsetY) = if (onWall) (1, 12) else (0, 0)
                props += AnimatedProp(t, fireFrames, FIRE_FRAME_DURATION, layer, offsetY)
            case s if s.startsWith("lanturn") =>
                props += AnimatedProp(t, lanturnFrames, FIRE_FRAME_DURATION)
            case s =>
                // Types with no matching sprite are dropped without error.
                spriteMap.getOption(s).foreach(sprite => props += StaticProp(t, sprite))
        }
    }
    props
}

/** Generates all props for a level: structural (pillars),
  * fire torches (on pillars and on walls), and decorative items (chests, crates, etc.).
  * Fire props may overlap with other props; all other prop pairs maintain minimum spacing.
  */
def generateProps(
    floor: ArrayBuffer[FloorTile],
    cols: Int,
    rows: Int,
    passthroughEntities: ArrayBuffer[Entity],
    sightEntities: ArrayBuffer[Entity],
    spriteMap: SpriteMap
): ArrayBuffer[Prop] = {
    val props = ArrayBuffer[Prop]()

    // Build occupancy set from non-floor geometry
    val occupied = mutable.Set[(Int, Int)]()
    for (e <- passthroughEntities ++ sightEntities) {
        val t = e.getTile()
        occupied += ((t.x, t.y))
    }

    // Also check floor type — only FloorTile.Empty tiles inside walkable area are eligible.
    // Outer border tiles beyond the floor rectangle can be eligible for props.
    val borderX = (ASPECT_WIDTH - cols * TILE_SIZE) / (2 * TILE_SIZE)
    val borderY = (ASPECT_HEIGHT - rows * TILE_SIZE) / (2 * TILE_SIZE)

    // Collect eligible positions: not occupied, and on Empty floor or outer border area
    val eligible = mutable.Set[(Int, Int)]()
    // Border tiles have coordinates outside 0 until cols and 0 until rows, including negative
    // ones.
    for (y <- -borderY until rows + borderY; x <- -borderX until cols + borderX) {
        if (!occupied.contains((x, y))) {
            if (x >= 0 && y >= 0 && x < cols && y < rows) {
                // The floor is stored row-major, cols tiles per row.
                if (floor(y * cols + x) == FloorTile.Empty) eligible += ((x, y))
            } else {
                eligible += ((x, y)) // outer border tiles are always eligible
            }
        }
    }

    // Target decorative prop count
    val targetCount = (eligible.size / 10) min PROP_MAX_COUNT max PROP_MIN_COUNT

    // --- Phase 1: Place decorative props (chests, crates, pillars, statues, symbols) ---
    val shuffled = Random.shuffle(eligible.toSeq)
    val staticTypes = Array("chest_back", "crate_back", "skull_crate_back", "statue1", "statue2", "statue3", "statue4", "symbol")
    var placed = 0

    // A def, so every call builds a fresh frame array.
    def fireFrames: Array[Sprite] = Array(
        spriteMap("fire1"), spriteMap("fire2"), spriteMap("fire3"),
        spriteMap("fire4"), spriteMap("fire5"), spriteMap("fire6"),
    )

    def clearSpacing(x: Int, y: Int): Unit = {
        for (dx <- -PROP_MIN_SPACING to PROP_MIN_SPACING; dy <- -PROP_MIN_SPACING to PROP_MIN_SPACING) {
            eligible -= ((x + dx, y + dy))
        }
    }

    // Shuffled is a snapshot, so the current eligibility is rechecked per tile; each placement
    // clears a 7x7 square, keeping later placements at least 4 tiles away on some axis.
    for ((x, y) <- shuffled if placed < targetCount) {
        if (!eligible.contains((x, y))) {} // already consumed by spacing
        else if (Random.nextBoolean() && eligible.contains((x, y + 1))) {
            clearSpacing(x, y)
            props += StaticProp(Tile(x, y), spriteMap("pillar1"))
            props += StaticProp(Tile(x, y + 1), spriteMap("pillar2"))
            if (Random.nextFloat() < FIRE_ON_PILLAR_CHANCE) {
                props += AnimatedProp(Tile(x, y + 1), fireFrames, FIRE_FRAME_DURATION, layer = 0, pixelOffsetY = 5)
            }
            placed += 1
        } else {
            clearSpacing(x, y)
            val name = staticTypes(Random.nextInt(staticTypes.length))
            // An unknown sprite name places nothing but still counts toward targetCount and still
            // clears spacing.
            spriteMap.getOption(name).foreach(sprite => props += StaticProp(Tile(x, y), sprite))
            placed += 1
        }
    }

    // --- Phase 2: Wall torches ---
    val wallTiles = sightEntities.collect { case w: Wall => (w.getTile().x, w.getTile().y) }
    var wallFires = 0
    // The chance is drawn per wall tile in the guard, so each wall has an independent 20% chance
    // until 3 torches exist.
    for ((wx, wy) <- Random.shuffle(wallTiles.toSeq) if wallFires < MAX_WALL_FIRES && Random.nextFloat() < FIRE_ON_WALL_CHANCE) {
        props += AnimatedProp(Tile(wx, wy), fireFrames, FIRE_FRAME_DURATION, layer = 1, pixelOffsetY = 12)
        wallFires += 1
    }

    props
}

final class AnimatedProp(
    val tile: Tile,
    frames: Array[Sprite],
    frameDuration: Float,
    override val layer: Int = 0,
    override val pixelOffsetY: Int = 0
) extends Prop {
    private val anim = main.SpriteAnimation(frames, main.AnimationType.Cycle(frameDuration), loop = true)
    def getTile(): Tile = tile
    def getSprite(): Sprite = anim.currentFrame
    override def update(delta: Float): Unit = anim.update(delta)
}
