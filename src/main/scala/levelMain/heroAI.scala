/*
 * Casts a straight grid ray from the hero's tile, one tile per step, until it meets an opaque
 * entity or exceeds MAX_RAY_DISTANCE. Transparent entities are passed, and mirrors are recorded
 * and may turn or block the ray. getPriority scores entities, and getOppDirection reverses a
 * direction.
 */
package levelMain

import scala.collection.mutable.ArrayBufferView

val  MAX_RAY_DISTANCE = 200

def getPriority(entity: Entity): Int = entity match
  case _: Demon         => 90
  case _: Goal          => 60
  // An opened chest scores 0, the same as any unlisted entity.
  case chest: Chest     => if chest.isOpened() then 0 else 30
  case _                => 0

def getOppDirection(direction: Direction): Direction = direction match
  case Direction.Up    => Direction.Down
  case Direction.Down  => Direction.Up
  case Direction.Left  => Direction.Right
  case Direction.Right => Direction.Left

/**
 * stepX and stepY are the per-tile step, and scanning begins on the next tile at distance 1.
 */
def getVisibleDirection(self: Hero, entities: ArrayBufferView[Entity], stepX: Int, stepY: Int, isSound: Boolean): Option[(Entity, Int, List[Mirror])] =
  var mirrors = List[Mirror]()

  // The distance counts every step taken, including steps after a turn. The mirrors list is shared
  // across calls and prepended, so the newest mirror comes first.
  def rec(dirX: Int, dirY: Int, x: Int, y: Int, distance: Int): Option[(Entity, Int, List[Mirror])] =
    if distance > MAX_RAY_DISTANCE then None
    else
      getEntity(entities, x, y) match
        case None =>
          rec(dirX, dirY, x + dirX, y + dirY, distance + 1)
        case Some(entity) =>
          // A sound ray ends at any non-Demon entity, even a transparent one or a mirror.
          if isSound && !entity.isInstanceOf[Demon] then None
          else
            if entity.isTransparent() || entity.isInstanceOf[Mirror] then
              entity match
                case mirror: Mirror =>
                  mirrors = mirror :: mirrors
                  // A ray hitting the mirror's front is turned; one hitting its back is blocked
                  val dot = dirY * mirror.orientation.vertical() + dirX * mirror.orientation.horizontal()
                  // For example, with dirY=1 and a mirror whose vertical() is -1 and horizontal()
                  // is 1, dot is -1 and the ray turns to (1, 0).
                  if dot == -1 then
                    if dirY * mirror.orientation.vertical() == -1 then
                      rec(mirror.orientation.horizontal(), 0, x + mirror.orientation.horizontal(), y, distance + 1)
                    else
                      rec(0, mirror.orientation.vertical(), x, y + mirror.orientation.vertical(), distance + 1)
                  else if dot == 1 then None
                  else rec(dirX, dirY, x + dirX, y + dirY, distance + 1)
                case _ =>
                  rec(dirX, dirY, x + dirX, y + dirY, distance + 1)
            else Some(entity, distance, mirrors)

  rec(stepX, stepY, self.getTile().x + stepX, self.getTile().y + stepY, 1)
