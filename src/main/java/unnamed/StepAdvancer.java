/*
 * Builds the next Level from the current one with stage + 1 on a worker thread. It then publishes
 * it as nextLevel under nextLock and wakes any thread waiting there.
 */
package unnamed;

final class StepAdvancer implements Runnable {
    private final int number;
    private final GameScreen game;

    StepAdvancer(final GameScreen game, final int number) {
        this.game = game;
        this.number = number;
    }

    @Override
    public final void run() {
        // Yields first so that other threads get to run before the costly build.
        Thread.yield();
        final Level current = this.game.currentLevel;
        final Level next = new Level(current.game, this.number, current.stage + 1, current.config);
        synchronized (this.game.nextLock) {
            this.game.nextLevel = next;
            this.game.nextLock.notifyAll();
        }
    }
}
