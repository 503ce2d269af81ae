/*
 * Declares an empty class with no fields, constructors or methods.
 */
package kg.onlinetaxi.retrofit.objects

class `MessageSentResponse$$ExternalSyntheticBackport0`
