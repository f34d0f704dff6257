// The scripted camera target (script op 7 sets it, op 8 lets it go): while targetId is a spawn
// point, the camera looks at that point instead of following its actor.
final class Camera {
    int targetId = -1;
    // ticks the camera takes to close in, and the extra height of the view in whole units
    int speed;
    int lift;

    /**
     * a is a spawn entry index; any negative value hands the camera back to the actor it follows.
     */
    void setTarget(int a, int b, int c) {
        targetId = a;
        speed = b;
        lift = c;
    }
}
