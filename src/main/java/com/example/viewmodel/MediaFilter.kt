/*
 * The three media-type choices that setMediaFilter stores in the UI state.
 */
package com.example.viewmodel

enum class MediaFilter { ALL, MOVIES, SERIES }
