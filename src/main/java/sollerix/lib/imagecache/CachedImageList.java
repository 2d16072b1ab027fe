/*
 * List of cached images; addUnique() skips an image whose key is already present and returns null
 * for it, otherwise it adds and returns the image.
 */
package sollerix.lib.imagecache;

import java.util.ArrayList;

public class CachedImageList extends ArrayList<CachedImage>
{
    public CachedImage addUnique(CachedImage image)
    {
        for (CachedImage i : this)
        {
            if (i.getKey().equals(image.getKey()))
                return null;
        }

        add(image);

        return image;
    }

    /**
     * The second argument becomes the image's source URL.
     */
    public CachedImage addFromUrl(String address, String fileName)
    {
        return addUnique(new CachedImage(address, fileName));
    }
}
