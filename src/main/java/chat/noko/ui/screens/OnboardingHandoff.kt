/*
 * Holds one flag that noteFreshSignup raises and consumeExploreLanding reads and then lowers, so
 * the landing happens at most once per signup.
 */
package chat.noko.ui.screens

/**
 * One-shot hand-off from onboarding to the tab shell: a fresh signup lands on Explore the first
 * time the shell opens.
 */
object OnboardingHandoff {
    @Volatile
    private var exploreLanding = false

    /** Called when onboarding finishes after a new account was created. */
    fun noteFreshSignup() {
        exploreLanding = true
    }

    /** True once after [noteFreshSignup]; later calls return false until the next signup. */
    fun consumeExploreLanding(): Boolean {
        val landing = exploreLanding
        exploreLanding = false
        return landing
    }
}
