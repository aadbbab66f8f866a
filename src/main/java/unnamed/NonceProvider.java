package unnamed;

/**
 * Where a nonce is read from and written to.
 */
public abstract class NonceProvider {
    protected abstract long readNonce();

    protected abstract void writeNonce(long nonce);
}
