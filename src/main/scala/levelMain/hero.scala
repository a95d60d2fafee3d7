package levelMain

val IDLE_FRAME_DURATION = 0.2f
val POPUP_DURATION = 2.0f
val POPUP_FRAME_DURATION = 0.12f
val DUST_FRAME_DURATION = 0.07f

final case class Hero(
    val tile: Tile,
    var direction: Direction,
    val iceSprites: Array[Option[Sprite]],
    val idleFrames: Array[Array[Sprite]],
    val demonPopupSprites: Array[Sprite],
    val chestPopupSprites: Array[Sprite],
    val doorPopupSprites: Array[Sprite]
) extends Entity {
  import main.{AnimationType, SpriteAnimation}
  import Direction.*

  private val idleAnims: Array[SpriteAnimation] = idleFrames.map { frames =>
    SpriteAnimation(frames, AnimationType.Cycle(IDLE_FRAME_DURATION), randomStart = true)
  }

  private var isOnIce: Boolean = false
  private var slideDirection: Direction = Down

  private val demonPopupAnim = SpriteAnimation(demonPopupSprites, AnimationType.Cycle(POPUP_FRAME_DURATION), true)
  private val chestPopupAnim = SpriteAnimation(chestPopupSprites, AnimationType.Cycle(POPUP_FRAME_DURATION), true)
  private val doorPopupAnim = SpriteAnimation(doorPopupSprites, AnimationType.Cycle(POPUP_FRAME_DURATION), true)
  private var activePopupAnim: Option[SpriteAnimation] = None
  private var popupTotalTimer: Float = 0.0f

  private def startPopup(anim: SpriteAnimation): Unit = {
    // The same popup being triggered again only refreshes the timer, so its frames keep running
    // instead of restarting at frame 0.
    if (!activePopupAnim.contains(anim)) {
      activePopupAnim = Some(anim)
      anim.start()
    }
    popupTotalTimer = POPUP_DURATION
  }

  override def onIceSlide(): Unit = {
    isOnIce = true
  }

  override def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit = {
    // The ice flag set by onIceSlide lasts only while a slide is in progress. The first update
    // after the slide ends clears it.
    if (!isSliding) isOnIce = false

    idleAnims(direction.toIndex()).update(delta)

    if (popupTotalTimer > 0) {
      popupTotalTimer -= delta
      activePopupAnim.foreach(_.update(delta))
      // After POPUP_DURATION of 2.0s at 0.12s per frame, about 16 popup frames play. Then the
      // popup is dropped.
      if (popupTotalTimer <= 0) activePopupAnim = None
    }

    fsm match {
      case FSM.HeroTurn1 | FSM.HeroTurn2 => heroMove(delta, level, fsm, inputAction)
      case FSM.HeroTurn1Fast(_) | FSM.HeroTurn2Fast(_) => heroMove(delta, level, fsm, inputAction)
      case _ =>
    }
  }

  var animating: Boolean = false

  def heroMove(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit = {
    turn(level.sightEntities.view)

    val priority = turn(level.sightEntities.view)
    // A chest that this move runs into is opened, so it no longer draws the hero.
    getEntity(level.sightEntities.view, tile.x + direction.deltaX(), tile.y + direction.deltaY()) match {
      case Some(chest: Chest) => chest.open()
      case _ =>
    }
    val (moved, reason) = tryMoveConverge(
      level, this, direction,
      actuallyMoveEntity = true
    )
    // Reversing happens only when blocked with no target in sight (priority 0). A hero that is
    // chasing a target keeps its facing.
    if(!moved && reason == MoveAttemptResult.Blocked && priority == 0) {
      direction = getOppDirection(direction)
      /**
       * TODO: Consider if we need to chck if can move to the grid in the new facing
       * direction. In Theory, I dont think we can turn to a wall according to AI,
       * as facing a Demon we would walk into its sight, in any other case, we wouldn't
       * face a wall as we would prioritise interacting to its tile 
       * It's not right because if we found an entity in checkEntities function,
       * then we make the direction of this turn and return the priority.
       * Consider P . G example. Entity 1, Entity 2. (P : player, G : goal)
       * The priority is 1 in the TurnHero function
       * But here is the thing
       * here we try to move. There is no wall so we passed that if statement
       * and because blocked comes from an out of grid reason. It's not true
       * We didn't try to step on the Entity. So we just turn instead of tryingnot to collide
      */
      tryMoveConverge(level, this, direction, actuallyMoveEntity = true)
    }

    turn(level.sightEntities.view)
    turn(level.sightEntities.view)
  }

  def turn(entities: collection.mutable.ArrayBufferView[Entity]): Int = {
    import Direction.*
    // Try tp find a target entity
    var bestPriority = 0
    var bestDistance = Int.MaxValue
    var bestDir: Direction = direction
    var bestMirrors: List[Mirror] = List.empty
    var bestEntityType: "demon" | "chest" | "goal" | "none" = "none"
    
    val allMirrors = collection.mutable.Set[Mirror]()

    // Prioritize targets around us in this order: up, down, left, right.
    val directions = List(Up, Down, Left, Right)
    for (dir <- directions) {
      // The dot product is -1 only for the direction directly behind the current facing. For
      // example, facing (1,0) while checking (-1,0) gives -1.
      val dot = dir.deltaX() * direction.deltaX() + dir.deltaY() * direction.deltaY()
      val isSound = dot == -1
      
      getVisibleDirection(this, entities, dir.deltaX(), dir.deltaY(), isSound) match {
        case Some((entity, distance, mirrors)) =>
          allMirrors ++= mirrors
          // getPriority determines target priority of entity
          val priority: Int = getPriority(entity)
          // A strict greater-than means that on equal priority and distance, the earlier entry in
          // Up, Down, Left, Right wins.
          if (priority > bestPriority) {
            bestPriority = priority
            bestDistance = distance
            bestDir = dir
            bestMirrors = mirrors
            bestEntityType = entity match {
              case _: Demon => "demon"
              case _: Chest => "chest"
              case _: Goal => "goal"
              case _ => "none"
            }
          } else if (priority == bestPriority && priority > 0 && distance < bestDistance) {
            bestDistance = distance
            bestDir = dir
            bestMirrors = mirrors
            bestEntityType = entity match {
              case _: Demon => "demon"
              case _: Chest => "chest"
              case _: Goal => "goal"
              case _ => "none"
            }
          }
        case None => ()
      }
    }

    // Update mirrors sprite
    allMirrors.foreach(_.setReflecting("none"))
    bestMirrors.foreach(_.setReflecting(bestEntityType))
    // If found target, set the direction while keeping the current direction if possible.
    direction = bestDir

    if (bestPriority > 0) {
      bestEntityType match {
        case "goal"  => startPopup(doorPopupAnim)
        case "chest" => startPopup(chestPopupAnim)
        case "demon" => startPopup(demonPopupAnim)
        case "none"  => ()
      }
    } else {
      // Losing sight of every target cuts the popup short instead of letting its timer run out.
      popupTotalTimer = 0.0f
      activePopupAnim = None
    }

    bestPriority
  }

  override def moveIn(direction: Direction): Unit = {
    // The slide direction is recorded separately so the ice sprite follows the move, even if turn
    // changes the facing.
    if (isOnIce) slideDirection = direction
    super.moveIn(direction)
  }

  def isPushable(): Boolean = true
  def isTransparent(): Boolean = false
  def hurts(): Boolean = true
  def canMoveOnto(): Boolean = false

  def getTile(): Tile = tile
  def getSprite(): Sprite =
    if (isSliding && isOnIce)
      // Directions without an ice sprite fall back to the idle frame.
      iceSprites(slideDirection.toIndex()).getOrElse(idleAnims(direction.toIndex()).currentFrame)
    else
      idleAnims(direction.toIndex()).currentFrame

  override def getPopupSprite(): Option[Sprite] =
  if (popupTotalTimer > 0) activePopupAnim.map(_.currentFrame)
  else None

  def getLayer(): Int = CHARACTER_LAYER
}
