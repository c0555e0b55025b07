/*
 * Stand-in for the Niagara host: marks a JavaScript view that can show a collection (a table or query result).
 */
package com.tridium.web;

import javax.baja.sys.BInterface;

public interface BICollectionSupport
  extends BInterface
{
}
