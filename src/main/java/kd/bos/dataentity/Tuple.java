package kd.bos.dataentity;

import java.util.Objects;

/**
 * A pair of items; two tuples are equal when both of their items are.
 */
public class Tuple<T1, T2> {

    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object obj) {
        // The type arguments are never compared: tuples with equal items are equal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(item1, other.item1) && Objects.equals(item2, other.item2);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; null items are allowed.
        return Objects.hash(item1, item2);
    }
}
