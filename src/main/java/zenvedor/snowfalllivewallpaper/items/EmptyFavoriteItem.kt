package zenvedor.snowfalllivewallpaper.items

import zenvedor.snowfalllivewallpaper.R

/**
 * Binds no data; everything shown comes from item_favorite_empty.
 */
class EmptyFavoriteItem : e.c.a.l.b() {
    override fun i(): Int = R.layout.item_favorite_empty
    override fun j(position: Int, line: Int): Int = position
    override fun a(holder: e.c.a.l.a, position: Int) {}
}
