package unnamed;

final class StepAdvancer implements Runnable {
    private final int index;
    private final GameScreen game;

    StepAdvancer(final GameScreen game, final int index) {
        this.game = game;
        this.index = index;
    }

    @Override
    public final void run() {
        Thread.yield();
        final Level current = this.game.currentLevel;
        final int nextIndex = this.index;
        final Level candidate = current;
        final Level next = new Level(candidate.game, nextIndex, candidate.stage + 1, candidate.config);
        synchronized (this.game.nextLock) {
            this.game.nextLevel = next;
            this.game.nextLock.notifyAll();
        }
    }
}
