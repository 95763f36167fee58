package zenvedor.snowfalllivewallpaper

/**
 * The attribute arrays the custom views read (res/values/attrs.xml). Each view reads its
 * attributes by index, in the order they are declared there.
 */
object Styleables {
    val GenericView: IntArray = R.styleable.GenericView
    val IconWithText: IntArray = R.styleable.IconWithText
    val ImageButtonView: IntArray = R.styleable.ImageButtonView
    val NavItemView: IntArray = R.styleable.NavItemView
    val PremiumNavItemView: IntArray = R.styleable.PremiumNavItemView
}
