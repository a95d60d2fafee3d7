/*
 * Defines the lifecycle Main drives for every screen: enter when activated, then update and draw
 * each frame, and leave returning a Nav to switch screens.
 */
package main

import edu.cornell.gdiac.assets.AssetDirectory
import edu.cornell.gdiac.graphics.SpriteBatch
import com.badlogic.gdx.controllers.Controller

val ASPECT_WIDTH = 1280
val ASPECT_HEIGHT = 720
trait Scene(assetDirectory: AssetDirectory):
    def enter(): Unit
    def update(delta: Float, controller: Option[Controller]): Unit
    def draw(batch: SpriteBatch): Unit
    def resize(width: Int, height: Int): Unit
    def dispose(): Unit
    def leave(): Option[Nav]
