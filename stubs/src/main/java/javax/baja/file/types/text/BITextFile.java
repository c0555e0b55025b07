/*
 * Stand-in for the Niagara host: a file whose content is text.
 */
package javax.baja.file.types.text;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BITextFile
  extends BIFile
{
  Type TYPE = Sys.loadType(BITextFile.class);
}
