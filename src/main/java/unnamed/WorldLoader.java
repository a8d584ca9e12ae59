package unnamed;

final class WorldLoader implements Runnable {
    private final int index;
    private final Config stats;
    private final GameScreen game;

    WorldLoader(final GameScreen game, final int index, final Config stats) {
        this.game = game;
        this.index = index;
        this.stats = stats;
    }

    @Override
    public final void run() {
        final Level road = GameScreen.createLevel(this.game, this.index, this.stats);
        synchronized (this.game.levelLock) {
            this.game.currentLevel = road;
            this.game.levelLock.notifyAll();
        }
    }
}
