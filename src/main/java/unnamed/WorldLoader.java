/*
 * Builds a level through GameScreen.createLevel on a worker thread. It then publishes it as
 * currentLevel under levelLock and wakes the threads waiting on that lock.
 */
package unnamed;

final class WorldLoader implements Runnable {
    private final int number;
    private final Config config;
    private final GameScreen game;

    WorldLoader(final GameScreen game, final int number, final Config config) {
        this.game = game;
        this.number = number;
        this.config = config;
    }

    @Override
    public final void run() {
        final Level level = GameScreen.createLevel(this.game, this.number, this.config);
        synchronized (this.game.levelLock) {
            this.game.currentLevel = level;
            this.game.levelLock.notifyAll();
        }
    }
}
