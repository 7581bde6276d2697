/**
 * Mutable set of int coordinates x, y and z, filled by the constructor.
 */
final class Vector3 {
    int x;
    int y;
    int z;
    
    Vector3(GameCanvas gcanv, int x1, int y1, int z1) {
        x = x1;
        y = y1;
        z = z1;
    }
}
