package main

import com.badlogic.gdx.graphics.Texture
import edu.cornell.gdiac.assets.AssetDirectory
import levelMain.Sprite

import scala.util.Random

/**
 * The duration, in seconds, of each frame of the title's text animations
 */
val TEXT_FRAME_DURATION = 0.15f

enum AnimationType:
    case Cycle(frameDuration: Float)
    case Text

    def secondsPerFrame: Float =
        this match
            case Cycle(frameDuration) => frameDuration
            case Text => TEXT_FRAME_DURATION

/**
 * Steps through frameCount frames, one every frame duration. With holdOnLast it stops on its last
 * frame, otherwise it cycles.
 */
final class FrameClock(frameCount: Int, animationType: AnimationType, holdOnLast: Boolean):
    private var time = 0f
    var frame = 0

    /**
     * True once a held last frame has shown for its whole duration.
     */
    def update(delta: Float): Boolean =
        time += delta
        var done = false
        while time >= animationType.secondsPerFrame && !done do
            if holdOnLast && frame == frameCount - 1 then done = true
            else
                time -= animationType.secondsPerFrame
                frame = (frame + 1) % frameCount
        done

/**
 * The frames are the textures under the keys name1 to nameN.
 */
final class Animation(
    assetDirectory: AssetDirectory,
    name: String,
    frameCount: Int,
    animationType: AnimationType,
    holdOnLast: Boolean = false
):
    private val frames =
        (1 to frameCount).map(i => assetDirectory.getEntry(name + i, classOf[Texture])).toArray
    private val clock = FrameClock(frameCount, animationType, holdOnLast)

    def update(delta: Float): Unit = clock.update(delta)

    def currentFrame: Texture = frames(clock.frame)

    /**
     * The textures belong to the AssetDirectory, which disposes of them.
     */
    def dispose(): Unit = ()

/**
 * An animation over sprite cells. One that starts by itself (loop, autoStart, randomStart) runs for
 * ever from its creation, randomStart from a random frame. Any other waits for start(): a
 * backAndForth one then runs to its last frame and back, over and over; the rest play once per
 * start() and then hold their last frame with isPlaying false. reverse plays the frames last to
 * first.
 */
final class SpriteAnimation(
    frames: Array[Sprite],
    animationType: AnimationType,
    backAndForth: Boolean = false,
    loop: Boolean = false,
    reverse: Boolean = false,
    autoStart: Boolean = false,
    randomStart: Boolean = false
):
    private val order =
        val forward = if reverse then frames.reverse else frames
        if backAndForth then forward ++ forward.drop(1).dropRight(1).reverse else forward
    private val cycles = loop || autoStart || randomStart || backAndForth
    private var clock = FrameClock(order.length, animationType, !cycles)
    private var playing = loop || autoStart || randomStart
    if randomStart then clock.frame = Random.nextInt(order.length)

    def start(): Unit =
        clock = FrameClock(order.length, animationType, !cycles)
        playing = true

    def update(delta: Float): Unit =
        if playing && clock.update(delta) then playing = false

    def isPlaying: Boolean = playing

    def currentFrame: Sprite = order(clock.frame)
