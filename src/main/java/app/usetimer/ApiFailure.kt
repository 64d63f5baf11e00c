/*
 * Exception carrying a numeric status and text to show the user.
 */
package app.usetimer

class ApiFailure(val status: Int, val userText: String) : Exception()
