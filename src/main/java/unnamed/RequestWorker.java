package unnamed;

final class RequestWorker implements Runnable {
    private final GameScreen game;

    RequestWorker(final GameScreen game) {
        this.game = game;
    }

    @Override
    public final void run() {
        while (true) {
            Integer stage = this.game.loadedStage;
            if (GameScreen.getLoadedStageValue(this.game) != stage) {
                GameScreen.setLoadedStageValue(this.game, stage);
                if (stage.intValue() == -1) {
                    return;
                }
                try {
                    if (stage.intValue() > GameScreen.progressOf(this.game)) {
                        for (int index = GameScreen.progressOf(this.game) + 1; index <= stage.intValue(); ++index) {
                            if (index < GameScreen.getStageY(this.game)) {
                                this.game.currentRoad.prepare(index);
                            } else {
                                this.game.nextRoad.prepare(index);
                            }
                            GameScreen.setProgress(this.game, index);
                        }
                    }
                } catch (final NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
            if (this.game.paused) {
                synchronized (this.game.pauseLock) {
                    this.game.pauseLock.notifyAll();
                }
            }
            synchronized (this.game.scoreLock) {
                try {
                    if (this.game.loadedStage == stage) {
                        this.game.scoreLock.wait();
                    }
                } catch (final InterruptedException ex2) {}
            }
        }
    }
}
