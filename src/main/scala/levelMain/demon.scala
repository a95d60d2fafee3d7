/*
 * Models a demon character on the level grid: it owns a looping idle animation per facing, an
 * optional poof effect and a dust trail. update advances all three animations, then reacts to a
 * propagated or fresh input action according to the FSM state. postUpdate finishes any slide and
 * clears the animating flag once the slide stops. getSprite and getDustSprite expose what to draw.
 */
package levelMain

import main.SpriteAnimation
import main.AnimationType

val POOF_FRAME_DURATION = 0.15f

final case class Demon(
    tile: Tile,
    var direction: Direction,
    idleFrames: Array[Array[Sprite]],
    poofSprites: Array[Sprite],
    playPoof: Boolean,
    dustSprites: Array[Sprite]
) extends Entity:
  /**
   * One cycling idle animation per facing, looked up by direction.toIndex() in update and
   * getSprite, so idleFrames needs an entry for every index.
   */
  private val idleAnims =
    for frames <- idleFrames
    yield SpriteAnimation(frames, AnimationType.Cycle(IDLE_FRAME_DURATION), autoStart = true)
  /**
   * Not auto-started, so it plays only after startPoof while playPoof is set; while it plays,
   * getSprite shows it instead of the idle frame.
   */
  private val poofAnim = SpriteAnimation(
    poofSprites,
    AnimationType.Cycle(POOF_FRAME_DURATION),
    reverse = false,
    false
  )
  private val dustAnim =
    SpriteAnimation(dustSprites, AnimationType.Cycle(DUST_FRAME_DURATION))
  /**
   * Cell behind the demon where dust is drawn; rewritten after each successful move in DemonTurn.
   */
  private var dustTile = Tile(0, 0)

  var animating = false

  def startPoof(): Unit =
    if playPoof then poofAnim.start()

  def update(
      delta: Float,
      level: Level,
      fsm: FSM,
      inputAction: Option[InputAction]
  ): Unit =
    poofAnim.update(delta)
    dustAnim.update(delta)
    idleAnims(direction.toIndex()).update(delta)
    fsm match
      case FSM.WaitingForInput(propagated) =>
        animating = true
        propagated.orElse(inputAction) match
          case Some(action) =>
            action match
              case InputAction.Move(direction) =>
                // Facing is set before the move is tried, so the demon turns toward the input even
                // if it cannot move.
                this.direction = direction
                tryMoveConverge(level, this, direction, false)
                animating = false
              case InputAction.Skip =>
                animating = false
              case _ =>
          case _ =>
      case FSM.DemonTurn(propagated) =>
        propagated.orElse(inputAction) match
          case Some(action) =>
            action match
              case InputAction.Move(direction) =>
                val (moved, _) = tryMoveConverge(level, this, direction, true)
                if moved then
                  // The cell just behind the demon, e.g. getTile() at (3,2) with deltas (1,0) puts
                  // dust at (2,2).
                  dustTile = Tile(
                    getTile().x - direction.deltaX(),
                    getTile().y - direction.deltaY()
                  )
                  if !level.isIceAt(dustTile) then dustAnim.start()
              case InputAction.Skip =>
                animating = false
              case _ =>
          case _ =>
      case _ =>
  override def postUpdate(
      delta: Float,
      level: Level,
      fsm: FSM,
      inputAction: Option[InputAction]
  ): Unit =
    processSlide(delta)
    // Keeps animating true until processSlide reports the slide has stopped.
    if !isSliding then animating = false

  override def moveIn(direction: Direction): Unit =
    super.moveIn(direction)
    this.direction = direction

  def isPushable(): Boolean = false

  def isTransparent(): Boolean = false

  def hurts(): Boolean = false

  def canMoveOnto(): Boolean = true

  def getTile(): Tile = tile

  def getSprite(): Sprite =
    if poofAnim.isPlaying then poofAnim.currentFrame
    else idleAnims(direction.toIndex()).currentFrame

  override def getDustSprite(): Option[(Sprite, Tile)] =
    if dustAnim.isPlaying then
      Some((dustAnim.currentFrame, dustTile))
    else None

  def getLayer(): Int = CHARACTER_LAYER
