/*
 * A solid, pushable foreground entity that waits a random time, plays its idle frames once, and
 * repeats; it also records the direction it was last moved in.
 */
package levelMain

import main._
import scala.util.Random

val CRATE_FRAME_DURATION = 0.1f
val CRATE_DELAY_MIN = 1.5f
val CRATE_DELAY_MAX = 4f

final case class Crate(val tile: Tile, val idleFrames: Array[Sprite]) extends Entity:
    private val idleAnim =
        new SpriteAnimation(idleFrames, AnimationType.Cycle(CRATE_FRAME_DURATION), loop = false, backAndForth = false)
    // Random initial delay so crates don't all animate in sync
    private var delayTimer = Random.nextFloat() * CRATE_DELAY_MAX

    /**
     * The countdown is frozen while the animation plays. When the timer reaches zero, it starts
     * the animation and draws a new wait between CRATE_DELAY_MIN and CRATE_DELAY_MAX, for example
     * a draw of 0.5 gives 1.5 + 0.5 × 2.5 = 2.75.
     */
    def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit =
        if idleAnim.isPlaying then
            idleAnim.update(delta)
        else
            delayTimer -= delta
            if delayTimer <= 0 then
                idleAnim.start()
                delayTimer = CRATE_DELAY_MIN + Random.nextFloat() * (CRATE_DELAY_MAX - CRATE_DELAY_MIN)

    var lastPushedDir: Option[Direction] = None

    override def moveIn(direction: Direction): Unit =
        super.moveIn(direction)
        lastPushedDir = Some(direction)

    def animating: Boolean = false
    def isPushable(): Boolean     = true
    def isTransparent(): Boolean  = false
    def hurts(): Boolean          = false
    def canMoveOnto(): Boolean    = false
    def getTile(): Tile           = tile
    def getSprite(): Sprite       = idleAnim.currentFrame
    def getLayer(): Int           = FOREGROUND_LAYER
