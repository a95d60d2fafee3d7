/*
 * Adds extension methods that parse a JSON string into any type with a jsoniter codec, and
 * serialize such values back, catching failures in a Try.
 */
package main

import scala.util.Try

trait JsoniterSyntaticSugar:
    import com.github.plokhotnyuk.jsoniter_scala.core.{
        readFromString,
        writeToString,
        JsonValueCodec
    }

    extension (payload: String)
        def fromJson[T : JsonValueCodec]: Try[T] =
            Try(readFromString(payload))

    extension [T : JsonValueCodec](obj: T)
        def toJson: Try[String] =
            Try(writeToString(obj))
