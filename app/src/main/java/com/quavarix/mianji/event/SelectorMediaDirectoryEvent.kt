package com.quavarix.mianji.event

/**
 * Plain class with a mutable name, so equality is by identity.
 */
class SelectorMediaDirectoryEvent(var directoryName: String)
