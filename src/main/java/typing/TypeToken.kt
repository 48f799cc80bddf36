package typing

import java.lang.reflect.Type

/** Carries the Java type that JSON is read into. */
class TypeToken<T>(val type: Type)
