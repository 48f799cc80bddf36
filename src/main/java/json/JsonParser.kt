package json

import com.google.gson.Gson
import typing.TypeToken

class JsonParser {
    private val gson = Gson()

    fun <T> fromJson(text: String, type: TypeToken<T>): T = gson.fromJson(text, type.type)
}
