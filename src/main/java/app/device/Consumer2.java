package app.device;

public interface Consumer2<T> {

    void accept(T value);
}
