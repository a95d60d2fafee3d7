package start

/**
 * The duration, in seconds, of each frame of the demon tower
 * lookup animation
 */
val DEMON_LOOK_UP_FRAME_DURATION = 0.25f

/**
 * The duration, in seconds, of each frame of the hero walk animation
 */
val HERO_WALK_FRAME_DURATION = 0.1f

/**
 * The height of the top of the demon tower
 */
val TOWER_TOP_HEIGHT = 700

/**
 * The duration, in seconds, of the pan down
 */
val PAN_DOWN_TIMER = 1.8f

/**
 * The duration, in seconds, of the fade out
 */
val FADE_OUT_TIMER = 1.0f

/**
 * The duration, in seconds, of the hero walk animation
 */
val HERO_WALK_TIMER = 1.0f

/**
 * The duration, in seconds, of the intro music
 */
val INTRO_DURATION = 13.086834f
