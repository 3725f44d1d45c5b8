/*
 * Declares lookups that map a CellRegion to a resolver and a TokenParser grouping to collation
 * keys or parsed tokens.
 */
package app.sheet;

import sheet.core.CollationKey;

public interface ReferenceResolver {
  
  public ReferenceResolver resolve(CellRegion region);

  public CollationKey getGroupName(TokenParser grouping);

  public CollationKey getVirtualName(TokenParser grouping);

  public UnparsableToken getParsedGrouping(TokenParser grouping);

  public UnparsableToken getParsedVirtualName(TokenParser grouping);
  
}
