/*
 * Stand-in for the Niagara host.
 */
package com.tridium.driver.util;

public class DrUtil
{
}
