/*
 * Empty marker class without fields or behavior, identified purely by type.
 */
package com.quavarix.mianji.event

class LogoutEvent
