/*
 * Represents a value that may be absent: Some holds one value, and the single None object stands
 * for absence for every element type through unchecked casts. Values enter through the companion's
 * of, which turns null into None, or through invoke and the some extension. map, flatMap, filter
 * and orElse then chain without null checks, and each None override returns None or the fallback.
 * The flatten extensions collapse nested options or drop the empty ones from an iterable.
 */
package com.talvevel.vibrationcontrol.util

/**
 * Kotlin implementation of an Option type.
 */
sealed class Option<T> : Iterable<T> {

    /**
     * Typed as Option<Any> so one instance can serve every T, and the generic methods cast it back
     * to the caller's type.
     */
    @Suppress("UNCHECKED_CAST")
    object None : Option<Any>() {
        private var isEmpty: Boolean = true
        override fun getOrElse(orElse: Any): Any = orElse
        override val size: Int = 0
        override val nullable: Any? = null
        override val nonEmpty: Boolean = false

        override fun isEmpty(): Boolean = isEmpty

        /**
         * Return the given alternative Option.
         */
        override fun orElse(orElse: Option<Any>): Option<Any> = orElse

        /**
         * Wrap the given alternative value in an Option.
         */
        override fun orElse(orElse: Any?): Option<Any> = of(orElse)
        /**
         * Returns None without calling f, so a chain of map calls stops at the first absent value.
         */
        override fun <Y> map(f: (Any) -> Y): Option<Y> = None as Option<Y>

        override fun <Y> flatMap(f: (Any) -> Option<Y>): Option<Y> = None as Option<Y>
        override fun <Y> flatMapIterable(f: (Any) -> Iterable<Y>): Iterable<Y> = None as Option<Y>
        override fun forEach(f: (Any) -> Unit) {}

        override fun filter(condition: (Any) -> Boolean): Option<Any> = None

        override fun fold(ifEmpty: () -> Unit, ifPresent: (Any) -> Unit) {
            ifEmpty()
        }
        override fun contains(f: (Any) -> Boolean): Boolean {
            return false
        }

        override fun iterator(): Iterator<Any> = emptyList<Any>().iterator()
        operator fun <T> invoke(): Option<T> {
            return None as Option<T>
        }
        override fun toString(): String {
            return ""
        }
    }

    data class Some<T>(val content: T) : Option<T>() {

        override val nonEmpty: Boolean = true

        private var isEmpty: Boolean = false

        /**
         * Counts the elements of a wrapped Collection or Map, so Some(listOf(1, 2, 3)).size is 3,
         * while any other content counts as 1. It is computed once, on first access.
         */
        override val size: Int by lazy {
            when (content) {
                is Collection<*> -> content.size
                is Map<*, *> -> content.size
                else -> 1
            }
        }

        override fun isEmpty(): Boolean = isEmpty

        override fun getOrElse(orElse: T): T = content

        override val nullable: T? get() = content

        override fun orElse(orElse: Option<T>): Option<T> = this

        override fun orElse(orElse: T?): Option<T> = this
        /**
         * Goes through of, so if f returns null the result is None rather than a Some holding
         * null.
         */
        override fun <Y> map(f: (T) -> Y): Option<Y> = of(f(content))
        override fun <Y> flatMap(f: (T) -> Option<Y>): Option<Y> = f(content)
        override fun <Y> flatMapIterable(f: (T) -> Iterable<Y>): Iterable<Y> = f(content)
        override fun forEach(f: (T) -> Unit) = f(content)

        override fun filter(condition: (T) -> Boolean): Option<T> = if (condition(content)) this else None()

        override fun fold(ifEmpty: () -> Unit, ifPresent: (T) -> Unit) {
            ifPresent(content)
        }
        override fun contains(f: (T) -> Boolean): Boolean {
            return f(content)
        }

        override fun iterator(): Iterator<T> = listOf(content).iterator()

        override fun toString(): String {
            return content.toString()
        }

        /**
         * Compares only content, so two separate Some(1) instances are equal; hashCode stays
         * consistent by using the content's hash, or 0 for null.
         */
        override fun equals(other: Any?): Boolean {
            return this === other || other is Some<*> && this.content == other.content
        }

        override fun hashCode(): Int {
            return this.content?.hashCode()?:
                0
        }
    }

    companion object {
        @JvmStatic
        fun <T> Some(content: T): Option<T> = Option.Some(content)
        @JvmStatic
        fun <T> None(): Option<T> = None.invoke()
        /**
         * Evaluates t only when filter is true, so Option(false) { compute() } never calls compute
         * and yields None.
         */
        operator fun <T> invoke(filter: Boolean, t: () -> T): Option<T> {
            return if(filter) Some(t()) else None()
        }
        operator fun <T> invoke(t: T?): Option<T> {
            return of(t)
        }
        /**
         * A non-null t becomes Some(t), and null becomes None.
         */
        @JvmStatic
        fun <T> of(t: T?): Option<T> {
            return t?.let { Some(it) }?: None()
        }
    }

    abstract val nonEmpty: Boolean
    abstract val nullable: T?
    abstract fun getOrElse(orElse: T): T
    abstract val size: Int
    abstract fun isEmpty(): Boolean
    abstract fun orElse(orElse: Option<T>): Option<T>
    abstract fun orElse(orElse: T?): Option<T>
    abstract fun <Y> map(f: (T) -> Y): Option<Y>
    abstract fun <Y> flatMap(f: (T) -> Option<Y>): Option<Y>
    abstract fun <Y> flatMapIterable(f: (T) -> Iterable<Y>): Iterable<Y>
    abstract fun forEach(f: (T) -> Unit)
    abstract fun filter(condition: (T) -> Boolean): Option<T>
    abstract fun fold(ifEmpty: () -> Unit, ifPresent: (T) -> Unit)
    abstract fun contains(f: (T) -> Boolean): Boolean

    fun nonEmpty(): Boolean = nonEmpty

    /**
     * Return the nullable value, or throw an exception if
     * it is null.
     */
    fun get(): T = nullable!!

    override fun iterator(): Iterator<T> = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    /**
     * Checks with ==, so Some(2).contains(2) is true and None gives false for any t.
     */
    fun contains(t: T): Boolean {
        return contains { it == t }
    }
}

/**
 * The JvmName gives this overload its own JVM name, because its signature erases to the same one
 * as the Option<Iterable> overload below.
 */
@JvmName("flatten")
fun <T> Option<Option<T>>.flatten(): Option<T> = flatMap { it }

fun <T> Option<Iterable<T>>.flatten(): Iterable<T> = flatMapIterable { it }

/**
 * Keeps only present values, so [Some(1), None, Some(3)] flattens to [1, 3].
 */
fun <T: Any> Iterable<Option<T>>.flatten(): Iterable<T> = mapNotNull { it.nullable }

fun <T> T.some(): Option<T> = Option.Some(this)
