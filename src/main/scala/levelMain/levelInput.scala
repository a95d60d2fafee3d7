/*
 * Turns the current keyboard or controller state into at most one InputAction per call. On the
 * keyboard, a fresh movement press acts at once. If that key stays held, it repeats every
 * HOLD_DELAY seconds. The package-level holdTimer and holdDirection carry this between calls, so
 * readInput must run once per frame, because it subtracts that frame's delta.
 */
package levelMain

import com.badlogic.gdx.{Gdx, Input}
import com.badlogic.gdx.controllers.Controller

enum InputAction:
  case Move(direction: Direction)
  case Restart
  case Skip
  case Pause

// =========================================
// READ INPUT
// =========================================

// Seconds to wait before starting to repeat
val HOLD_DELAY = 0.25f

// Mutable state (package-private)
private[levelMain] var holdTimer = 0f
/**
 * The direction last freshly pressed. It is cleared once that key is released, so a different key
 * still held down does not start repeating.
 */
private[levelMain] var holdDirection: Option[Direction] = None

// Helper functions (package-private)
private[levelMain] def isMovementKeyPressed(direction: Direction): Boolean =
  direction match
    case Direction.Up    => Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP)
    case Direction.Down  => Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN)
    case Direction.Left  => Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT)
    case Direction.Right => Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT)

private[levelMain] def isMovementKeyJustPressed(direction: Direction): Boolean =
  direction match
    case Direction.Up    => Gdx.input.isKeyJustPressed(Input.Keys.W) || Gdx.input.isKeyJustPressed(Input.Keys.UP)
    case Direction.Down  => Gdx.input.isKeyJustPressed(Input.Keys.S) || Gdx.input.isKeyJustPressed(Input.Keys.DOWN)
    case Direction.Left  => Gdx.input.isKeyJustPressed(Input.Keys.A) || Gdx.input.isKeyJustPressed(Input.Keys.LEFT)
    case Direction.Right => Gdx.input.isKeyJustPressed(Input.Keys.D) || Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)

// Main input function
def readInput(controller: Option[Controller]): Option[InputAction] =
  // Read on both paths, but only the keyboard hold countdown uses it.
  val delta = Gdx.graphics.getDeltaTime

  controller match
    case None =>
      // Keyboard input with hold-to-repeat for movement only
      val dirs = List(Direction.Up, Direction.Down, Direction.Left, Direction.Right)

      // Non-movement keys (only trigger on just pressed)
      def keyAction: Option[InputAction] =
        // Only consulted when no move fires this frame. Just-pressed lasts one frame, so pressing
        // R in the same frame as a move is lost.
        if Gdx.input.isKeyJustPressed(Input.Keys.R) then Some(InputAction.Restart)
        else if Gdx.input.isKeyJustPressed(Input.Keys.SPACE) then Some(InputAction.Skip)
        else if Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) then Some(InputAction.Pause)
        else None

      // Check for just pressed first (immediate response)
      dirs.find(isMovementKeyJustPressed) match
        // Directions are checked Up, Down, Left, Right, so the first of several fresh presses
        // wins. The countdown restarts at the full delay.
        case Some(dir) =>
          holdDirection = Some(dir)
          holdTimer = HOLD_DELAY
          Some(InputAction.Move(dir))
        case None =>
          // Check for held keys (with repeat delay)
          val moved = holdDirection match
            case Some(dir) if isMovementKeyPressed(dir) =>
              holdTimer -= delta
              // At 60 fps (delta about 0.0167), 0.25 runs out after 15 frames. Any leftover below
              // zero is dropped, so the repeat interval rounds up to whole frames.
              if holdTimer <= 0f then
                holdTimer = HOLD_DELAY
                Some(InputAction.Move(dir))
              else
                None
            case _ =>
              holdDirection = None
              holdTimer = 0f
              None

          moved.orElse(keyAction)

    // Fires every frame a button is down, with no repeat delay. Buttons win in the order 0 to 3,
    // and no Restart, Skip or Pause action is produced here.
    case Some(c) =>
      // Controller buttons 0-3 map to Up, Down, Left, Right
      if c.getButton(0) then Some(InputAction.Move(Direction.Up))
      else if c.getButton(1) then Some(InputAction.Move(Direction.Down))
      else if c.getButton(2) then Some(InputAction.Move(Direction.Left))
      else if c.getButton(3) then Some(InputAction.Move(Direction.Right))
      else None
