package app.sheet;

/**
 * Text helpers for writing XML parts.
 */
public final class XmlUtil
{
    private XmlUtil()
    {
    }

    /**
     * Escapes the five XML special characters so the text can stand in element content or in a
     * quoted attribute value. A null text gives an empty string.
     */
    public static String encodeXML(String text)
    {
        if (text == null)
            return "";
        // The builder is sized to the input, since escaping only ever makes the text longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe is escaped too, so the result fits attributes quoted with either
                // quote mark.
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
