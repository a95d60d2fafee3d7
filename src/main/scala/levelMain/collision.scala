package levelMain

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable

def getEntity(entities: mutable.ArrayBufferView[Entity], x: Int, y: Int) : Option[Entity] = {
  return entities.find(entity => entity.getTile().x == x && entity.getTile().y == y);
}

enum MoveAttemptResult:
  case Moved(lastPushed: Option[Entity])
  case Blocked
  case Cobweb

enum SearchStatus:
  case Continue
  case Stop

// Inner: Not accounting for ice.
def tryMoveInner(level: Level, entity: Entity, direction: Direction, actuallyMoveEntity: Boolean) : MoveAttemptResult = {
  val toPush: ArrayBuffer[Entity] = ArrayBuffer[Entity]();
  var x = entity.getTile().x;
  var y = entity.getTile().y;

  // A web on the mover's own tile breaks and uses up the whole move. The break happens whether or
  // not actuallyMoveEntity is set.
  level.passthroughEntities.collectFirst { case cobweb: Cobweb if cobweb.getTile().x == x && cobweb.getTile().y == y && !cobweb.isBroken() => cobweb } match
    case Some(cobweb) =>
      cobweb.break()
      return MoveAttemptResult.Cobweb;
    case None =>
      ()

  var pushedCount = 0;
  var searching = true;

  while (searching) {
    x += direction.deltaX();
    y += direction.deltaY();
    val next = getEntity(level.sightEntities.view, x, y);
    level.tileAt(Tile(x, y)) match
      // A hole anywhere along the chain blocks the whole move.
      case FloorTile.Hole(_) =>
        return MoveAttemptResult.Blocked
      case other => ();

    val status = next match
      case Some(collision) =>
        (entity, collision, pushedCount) match
          // A count of 0 means the hero is directly ahead with nothing pushed yet. The demon then
          // steps onto the hero even on a dry run, and Blocked ends any ice slide.
          case (_: Demon, _: Hero, 0) =>
            entity.moveIn(direction);
            return MoveAttemptResult.Blocked
          case _ => ();

        // Pushables chain together, so the scan goes on to the tile past each one.
        if (collision.isPushable()) then
          toPush += collision
          SearchStatus.Continue
        else
          if (!collision.canMoveOnto()) then
            return MoveAttemptResult.Blocked
          else
            // Spikes can be walked onto, but nothing can be pushed onto them.
            if (collision.isInstanceOf[Spikes] && toPush.size > 0) then
              return MoveAttemptResult.Blocked
            else
              SearchStatus.Stop
      case None =>
        SearchStatus.Stop

    if (status == SearchStatus.Continue) then
      pushedCount += 1;
    else
      searching = false
  }

  if (actuallyMoveEntity) {
    entity.moveIn(direction);
    toPush.foreach(entity => entity.moveIn(direction));
  }

  // The last entry is the farthest entity in the pushed chain.
  return MoveAttemptResult.Moved(toPush.lastOption)
}

def sharesATile(level: Level, entity: Entity) : Boolean = {
  (level.passthroughEntities.view ++ level.sightEntities.view).exists((other: Entity) => other != entity && other.getTile() == entity.getTile())
}

// Returns (movedAtAll, result)
//
// This is simpler than you'd expect. All we do is we try moving, check for ice, and then if we actually moved then try moving
// again, but while we're on ice. Thats it for the entity we're pushing.
//
// For the thing we (might) converge into, though, we get recursive. We feed the tile we (by actually moving, or by noticing an
// already-converged entity) successfully push into the same tryMoveConverge function to see exactly that tile (would/does) do wrt converge if
// moved onto.
//
// This all hinges on the basic assertion that a tile either:
// - can be passed through without stopping, like a key.
// - either can't be passed through, or can but for a temporary condition (like a spike pit being up) should not be, and
//   can therefore be treated as though it can't (i.e under the current condition, it can't).
// one exception though: ice/converge interaction, where on a terminal tile onto which only one slide on the tile will apply
// even if two or more arrows lead to it. thats the exact purpose of this function! Yay recursion!
def tryMoveConverge(level: Level, entity: Entity, direction: Direction, actuallyMoveEntity: Boolean) : (Boolean, MoveAttemptResult) = {
  return ({
    if (actuallyMoveEntity && level.isIceAt(entity.getTile())) then
      entity.onIceSlide();

    var result = tryMoveInner(level, entity, direction, actuallyMoveEntity);

    var movedAtAll = result match
      case MoveAttemptResult.Moved(_) => true
      case _ => false;

    // Sliding stops when the entity lands on a tile it shares, such as a key, so only one slide
    // applies there.
    while (result != MoveAttemptResult.Blocked && level.isIceAt(entity.getTile()) && actuallyMoveEntity && !sharesATile(level, entity)) {
      entity.onIceSlide();

      result = tryMoveInner(level, entity, direction, actuallyMoveEntity);

      result match
        case MoveAttemptResult.Moved(_) =>
          movedAtAll = true;
        case _ => ()
    }

    (movedAtAll, result)
  }) match
    case (movedAtAll, result) =>
      result match
        case MoveAttemptResult.Moved(lastPushed) =>
          lastPushed match
            case Some(lastPushed) =>
              // The farthest pushed entity keeps sliding if it sits on ice. Its result is dropped
              // and does not change this move's outcome.
              if (level.isIceAt(lastPushed.getTile())) then
                tryMoveConverge(level, lastPushed, direction, actuallyMoveEntity);
              (movedAtAll, result)
            case None =>
              (movedAtAll, result)
        case _ => (movedAtAll, result)
}
