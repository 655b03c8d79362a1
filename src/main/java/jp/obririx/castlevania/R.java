package jp.obririx.castlevania;

public final class R {
}
