/*
 * A background entity that can be walked onto and seen through; once broken, it plays its break
 * frames once and then stops being visible.
 */
package levelMain

import main._

val COBWEB_FRAME_DURATION = 0.06f

final case class Cobweb(val tile: Tile, val breakFrames: Array[Sprite]) extends Entity:
    private val breakAnim =
        new SpriteAnimation(breakFrames, AnimationType.Cycle(COBWEB_FRAME_DURATION), loop = false, backAndForth = false)
    private var _isBroken = false

    /**
     * Time only advances the animation after break(), so an unbroken cobweb stays on a static
     * frame.
     */
    def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit =
        if _isBroken then
            breakAnim.update(delta)

    override def moveIn(direction: Direction): Unit = ()

    var animating = false

    def isPushable(): Boolean     = false
    def isTransparent(): Boolean  = true
    def hurts(): Boolean          = false
    def canMoveOnto(): Boolean    = true
    def getTile(): Tile           = tile
    def getSprite(): Sprite       = breakAnim.currentFrame
    // Stays visible while the break animation is still playing
    override def isVisible(): Boolean      = !_isBroken || breakAnim.isPlaying
    def getLayer(): Int           = BACKGROUND_LAYER

    /**
     * The guard makes repeat calls do nothing, so a second break cannot restart the one-shot
     * animation and keep the cobweb visible longer.
     */
    def break(): Unit =
        if !_isBroken then
            _isBroken = true
            breakAnim.start()
    def isBroken(): Boolean = _isBroken
