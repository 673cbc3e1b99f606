package net.daum.mf.login.impl;

/**
 * One login request in flight, run on the caller's thread (AbstractLoginActor) or as a task
 * (LoginActorAsync).
 */
interface LoginActor {

	int getLoginActionType();

	// login을 중간에 취소할 때 사용하게 되는 인터페이스
	void cancel();
}
