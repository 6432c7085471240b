/*
 * Runs a function once on a background AsyncTask, keeps its result and calls registered callbacks
 * when it arrives. When lazy is false, construction calls reload, then start, then Task, whose
 * onPostExecute calls done to store the value and run every callback. Callbacks added after
 * completion run at once with the stored value. map and flatMap build lazy futures that complete
 * from the wrapped future's callbacks, and reloading them reloads the wrapped future.
 */
package com.talvevel.vibrationcontrol.util

import android.os.AsyncTask

//TODO NOT THREADSAFE
open class Future<T>(val asyncFunction: (() -> T)? = null, private var currentValue: T? = null, val lazy: Boolean = false) {

   val value: T? get() = synchronized(done) { currentValue }

   private val finally_ = mutableListOf<(T) -> Unit>()
   fun andFinally(f: (T) -> Unit): Future<T> {
      synchronized(finally_) {
         finally_ += f
      }
      synchronized(done) {
         if (done) {
            value?.let(f)
         }
      }
      return this
   }

   private var done = false

   open fun reload() = start { Task().execute() }

   val isComplete: Boolean get() = synchronized(done) { done }

   fun <Y> ifComplete(function: (T) -> Y): Y? = value?.let(function)

   fun <U> map(function: (T) -> U): Future<U> = Mapped(this, function)

   fun <U> flatMap(function: (T) -> Future<U>): Future<U> = FlatMapped(this, function)

   init {
      if (!lazy) {
         reload()
      }
   }

   private inner class Task() : AsyncTask<Void, Void, T>() {
      override fun doInBackground(vararg params: Void): T = asyncFunction!!()
      override fun onPostExecute(taskResult: T) {
         done(taskResult)
      }
   }

   /**
    * With no function, start only marks completion, keeping the value passed to the constructor.
    * Otherwise it clears done before starting, so isComplete stays false until the new result
    * arrives.
    */
   protected fun start(onStart: () -> Unit) {
      synchronized(done) {
         if (asyncFunction == null) {
            done = true
         } else {
            done = false
            onStart()
         }
      }
   }

   protected fun done(result: T) {
      synchronized(done) {
         done = true
         this.currentValue = result
      }
      synchronized(finally_) {
         // Callbacks get the stored value only when it is non-null.
         finally_.forEach { f -> value?.let { f(it) } }
      }
   }

   companion object {
      fun <T> done(value: T) = Future(currentValue = value)
      /**
       * The background thread sleeps for time milliseconds, then f runs through done from
       * onPostExecute.
       */
      fun delayed(time: Long, f: () -> Unit) = Future({ Thread.sleep(time) }).andFinally { f() }
   }

   private class Mapped<T, U>(val wrapped: Future<T>, val andThen: (T) -> U) : Future<U>(lazy = true) {
      init {
         wrapped.andFinally { done(andThen(it)) }
      }

      override fun reload() = wrapped.reload()
   }

   private class FlatMapped<T, U>(val wrapped: Future<T>, val andThen: (T) -> Future<U>) : Future<U>(lazy = true) {
      init {
         // The outer future finishes only when the future returned by andThen finishes, not when
         // wrapped does.
         wrapped.andFinally { t -> andThen(t).andFinally { done(it) } }
      }

      override fun reload() = wrapped.reload()
   }
}
