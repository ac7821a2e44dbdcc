/*
 * Only Builder can create instances, and every instance is alike.
 */
package ads;

/**
 * Styles for the native ad template. The app uses the template's own look, so the builder takes
 * no settings.
 */
public class StyleOptions {
    private StyleOptions() {
    }

    public static class Builder {
        public StyleOptions build() {
            return new StyleOptions();
        }
    }
}
