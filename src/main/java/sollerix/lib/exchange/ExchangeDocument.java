// Marks the document a format's parser fills (GpxDocument for GPX).
package sollerix.lib.exchange;

/**
 * What a parser hands back from getDocument; the caller casts it to its format's document.
 */
public interface ExchangeDocument
{
}
