/**
 * Mutable holder of three int values, each starting at zero.
 */
final class Triple {
    int first;
    int second;
    int third;
    Triple(GameCanvas gcanv) {
    }
}
