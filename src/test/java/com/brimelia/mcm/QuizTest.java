/*
 * Plays quizzes from the quiz tab: a scored quiz whose popups report each answer, a family quiz
 * that ends on the family picked most, a quiz containing an answerless question, and a quiz the
 * server cannot serve. Helpers reach the current flipper page, tap an answer once the page is
 * filled, and read the latest popup. Frames pass after each answer so that the popup and the flip
 * to the next question can finish.
 */
package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brimelia.mcm.quiz.QuestionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The quiz: categories tab, a category's quizzes, the questions and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * The quiz at position in the quiz category at category, opened from the quiz tab.
	 */
	private static QuestionActivity quiz(int category, int position) {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_quiz).performClick();
		Activity quizzes = App.tap(mcm, R.id.quiz_list, category);
		return (QuestionActivity) App.tap(quizzes, R.id.idea_category_list, position);
	}

	/**
	 * The flipper's current view is the question or result page on screen, and it is null until
	 * the quiz has loaded.
	 */
	private static View page(QuestionActivity quiz) {
		return ((ViewFlipper) quiz.findViewById(R.id.question_flipper)).getCurrentView();
	}

	/**
	 * Taps the answer at index on the page shown, once the page is filled.
	 */
	private static void answer(QuestionActivity quiz, int index) {
		// Answer rows sit at even child positions of question_answers, so index 1 taps child 2.
		// The wait covers both the page and its answers being built.
		assertTrue(App.waitFor(() -> page(quiz) != null && ((LinearLayout) page(quiz).findViewById(R.id.question_answers)).getChildCount() > 0, 10000));
		((LinearLayout) page(quiz).findViewById(R.id.question_answers)).getChildAt(2 * index).performClick();
	}

	private static String popup() {
		return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.quiz_popup_text)).getText().toString();
	}

	private static int popupHeight() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getHeight();
	}

	/**
	 * Answers 1, 0, 2 and 1 are right three times and then wrong once. The wrong answer's popup
	 * names the right one, and every popup takes the height of the answers block. After each
	 * answer, 2500 ms of frames let the page move on.
	 */
	@Test
	public void qcmQuizCountsRightAnswersInPopupsAndEndsOnTheResultForTheCount() {
		QuestionActivity quiz = quiz(1, 0);
		int[] answers = { 1, 0, 2, 1 };
		String[] popups = { "Bonne r\u00E9ponse !", "Bonne r\u00E9ponse !", "Bonne r\u00E9ponse !", "La bonne r\u00E9ponse \u00E9tait \"Zinc\"" };
		for (int q = 0; q < answers.length; q++) {
			answer(quiz, answers[q]);
			assertEquals(popups[q], popup());
			assertEquals(page(quiz).findViewById(R.id.question_answers).getHeight(), popupHeight());
			App.frames(2500);
		}
		View result = page(quiz);
		// Three right out of four selects this result text. Retry finishes the activity instead of
		// starting a new one.
		assertEquals("R\u00E9sultat", App.text(result, R.id.question_title));
		LinearLayout text = (LinearLayout) result.findViewById(R.id.question_answers);
		assertEquals("Pas mal : vous avez l'\u0153il.", ((TextView) text.getChildAt(0)).getText().toString().trim());
		assertEquals(View.VISIBLE, result.findViewById(R.id.question_share_retry).getVisibility());
		result.findViewById(R.id.button_quiz_retry).performClick();
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void familyQuizEndsOnTheFamilyChosenMost() {
		QuestionActivity quiz = quiz(0, 0);
		// Index 1 is chosen three times out of five, and the result names that family, Moderne.
		for (int answer : new int[] { 1, 0, 1, 2, 1 }) {
			answer(quiz, answer);
			App.frames(500);
		}
		LinearLayout text = (LinearLayout) page(quiz).findViewById(R.id.question_answers);
		assertTrue(((TextView) text.getChildAt(0)).getText().toString().startsWith("Vous \u00EAtes Moderne : lignes nettes"));
	}

	@Test
	public void quizWithAQuestionWithoutAnswersOpensOnItsFirstQuestion() {
		// Quiz 2 of category 1 contains a question with no answers. It still opens, and the count
		// in the title shows two questions.
		QuestionActivity quiz = quiz(1, 2);
		assertTrue(App.waitFor(() -> page(quiz) != null, 10000));
		assertEquals("Question 1/2", App.text(page(quiz), R.id.question_title));
	}

	@Test
	public void quizTheStubDoesNotHaveShowsNotAvailableAndCloses() {
		QuestionActivity quiz = quiz(1, 1);
		assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ce quiz n'est pas disponible", shadowOf(dialog).getMessage().toString());
		// Confirming the "not available" dialog closes the quiz screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(App.waitFor(quiz::isFinishing, 1000));
	}
}
