final class Triple {
    int x;
    int y;
    int z;
    /**
     * Fields keep their default of zero; the canvas argument is not stored.
     */
    Triple(GameCanvas gcanv) {
    }
}
