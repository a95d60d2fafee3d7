package levelMain

val WAIT_TIME: Float = 0.1f

enum FSM:
  // Player can move
  case WaitingForInput(propagated: Option[InputAction])
  // Demon animating/abilites resolving, player input is carried along
  case DemonTurn(propagated: Option[InputAction])
  // Hero begins moving
  case HeroTurn1Wait(timeLeft: Float)
  case HeroTurn1
  case HeroTurn2Wait(timeLeft: Float)
  case HeroTurn2
  // Player gave input before the hero's wait ran out
  case HeroTurn1Fast(propagated: InputAction)
  case HeroTurn2Fast(propagated: InputAction)

def nextFsmState(
    state: FSM,
    inputAction: Option[InputAction],
    doneAnimating: Boolean,
    timeDelta: Float
): FSM =
  state match
    case FSM.WaitingForInput(propagated) =>
      if doneAnimating then
        // Carried input wins over fresh input; fresh input arriving while still animating is dropped,
        // carried input waits.
        val action = propagated.orElse(inputAction)
        if action.nonEmpty then FSM.DemonTurn(action)
        else FSM.WaitingForInput(None)
      else FSM.WaitingForInput(propagated)
    case FSM.DemonTurn(propagated) =>
      val action = inputAction.orElse(propagated)
      if doneAnimating then
        if inputAction.nonEmpty then FSM.HeroTurn1Fast(inputAction.get)
        else FSM.HeroTurn1Wait(WAIT_TIME)
      else FSM.DemonTurn(action)
    case FSM.HeroTurn1Wait(timeLeft) =>
      // With 0.1s and 0.016s frames, the hero waits seven calls.
      val newTime: Float = timeLeft - timeDelta
      // Input is checked before the timer, so any input skips the remaining wait.
      if inputAction.nonEmpty then FSM.HeroTurn1Fast(inputAction.get)
      else if newTime <= 0 then FSM.HeroTurn1
      else FSM.HeroTurn1Wait(newTime)
    case FSM.HeroTurn1 =>
      if inputAction.nonEmpty then FSM.HeroTurn2Fast(inputAction.get)
      else FSM.HeroTurn2Wait(WAIT_TIME)
    case FSM.HeroTurn2Wait(timeLeft) =>
      val newTime: Float = timeLeft - timeDelta
      if inputAction.nonEmpty then FSM.HeroTurn2Fast(inputAction.get)
      else if newTime <= 0 then FSM.HeroTurn2
      else FSM.HeroTurn2Wait(newTime)
    case FSM.HeroTurn2 => FSM.WaitingForInput(None)
    case FSM.HeroTurn1Fast(propagated) =>
      FSM.HeroTurn2Fast(propagated)
    case FSM.HeroTurn2Fast(propagated) =>
      // The skipped-wait input returns to WaitingForInput, so once animations finish it starts the
      // next DemonTurn without new input.
      FSM.WaitingForInput(Some(propagated))
