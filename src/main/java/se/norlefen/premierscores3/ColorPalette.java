package se.norlefen.premierscores3;

/**
 * Class represents the color palette of the application. 
 */
public class ColorPalette {

    /** White. **/
    public static int whiteTextColor = 0xffffff;

    /** Grey. **/
    public static int greyTextColor = 0xaaaaaa;

    /** Black. **/
    public static int blackTextColor = 0x000000;

    /** White. **/
    public static int whiteBackgroundColor = 0xffffff;

    /** Black. **/
    public static int blackBackgroundColor = 0x000000;

    /** Blue. **/
    public static int blueColor = 0x0000ff;

    /** White. **/
    public static int whiteHighlightColor = 0xffffff;

    /** Grey. **/
    public static int greyBorderColor = 0xaaaaaa;

    /** Black. **/
    public static int blackBorderColor = 0x000000;

    /** Light Grey. **/
    public static int lightGreyColor = 0xe6e5dc;

    /** Pale Grey. **/
    public static int paleGreyColor = 0xe6e5dc;

    /** Black. **/
    public static int blackHighlightColor = 0x000000;

    /** Black. **/
    public static int blackShadowColor = 0x000000;

    /** Orange. **/
    public static int orangeTextColor = 0xff9001;

    /** Orange. **/
    public static int orangeHighlightColor = 0xff9001;

    /** Black. **/
    public static int blackAccentColor = 0x000000;

    /** Medium grey. **/
    public static int mediumGreyColor = 0xcccccc; 

    /** Black: menu text. **/
    public static int menuTextColor = 0x000000;
}
