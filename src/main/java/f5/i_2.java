package f5;

/**
 * A value of type T that MediaInfoSource hands out, such as the title.
 */
public interface i_2<T> {
}
