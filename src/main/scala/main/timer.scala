/*
 * Implements a one-shot countdown. set arms it, each update subtracts delta, and the first update
 * after the time runs out disarms it and calls callback.
 */
package main

final class Timer(fireAfter: Float, callback: Timer => Unit):
    private var _isSet: Boolean = false
    private var _timeLeft: Float = 0
    def set(): Unit =
        this._isSet = true
        this._timeLeft = fireAfter

    def update(delta: Float): Unit =
        if this._isSet then
            // The callback fires on the update after timeLeft reaches zero or below, not on the
            // update that crosses zero.
            if this._timeLeft > 0
            then this._timeLeft -= delta
            else
                this._isSet = false
                callback(this)

    def isSet: Boolean = this._isSet
    def timeLeft: Float = this._timeLeft
