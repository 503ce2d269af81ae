/*
 * Declares one empty internal class with no members or behavior.
 */
package kg.onlinetaxi.main.driver

internal class ChooseAddressMapActivityMPAddressExternalSyntheticBackport0
