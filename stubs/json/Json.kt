// Stand-ins for the JSON reader: Gson's JsonReader and Gson
package json

typealias ParseException = com.google.gson.JsonParseException
typealias TokenReader = com.google.gson.stream.JsonReader

class ValueParser(private val reader: TokenReader) {
    fun readValue(type: Class<*>): Any? = com.google.gson.Gson().fromJson(reader, type)
}
