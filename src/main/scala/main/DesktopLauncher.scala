/*
 * Opens a desktop window sized to the game's aspect constants and runs Main in it.
 */
package main

import com.badlogic.gdx.backends.lwjgl3.{Lwjgl3Application, Lwjgl3ApplicationConfiguration}

@main def DesktopLauncher(): Unit =
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("Demon Tower")
    config.setWindowedMode(ASPECT_WIDTH, ASPECT_HEIGHT)
    Lwjgl3Application(Main(), config)
