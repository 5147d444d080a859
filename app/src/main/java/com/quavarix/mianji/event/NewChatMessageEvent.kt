/*
 * Field-less marker event class; it carries no message data itself.
 */
package com.quavarix.mianji.event

class NewChatMessageEvent
