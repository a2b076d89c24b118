/**
 * Keeps a static table of search engines as display name and short key pairs, beside a public
 * mutable flag.
 */
public final class SearchEngines {

    public static boolean initialized = false;

    /**
     * Even indices hold display names and the next odd index holds that engine's key, so the
     * length must stay even.
     */
    public static final String[] engineNames = {
        "Answers.com", "answers",
        "Dictionary.com", "dictionary",
        "Ordbok", "dict-no",
        "Google", "google",
        "Google News", "googlenews",
        "Gule Sider", "yp-no",
        "IMDB", "imdb",
        "Telefonkatalogen", "wp-no",
        "Wikipedia", "wikipedia",
        "Yahoo! Search", "yahoo"
    };
}
