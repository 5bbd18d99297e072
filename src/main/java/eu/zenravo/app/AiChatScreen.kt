/*
 * Renders a full-screen black chat panel where the user sees the current track and asks questions,
 * with every reply shown in one shared answer area. Three remembered values hold the state: the
 * typed question, the answer text, and the Job of the pending request. The ask button, the three
 * shortcut links and the reply from askNova all write to the same answer, so whichever writes last
 * is what shows. Pressing the button clears the input, shows a waiting text and launches askNova
 * in the screen's coroutine scope. The back arrow hands closing to onClose.
 */
package eu.zenravo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for WindowInsets.isImeVisible. artist and title fill the now-playing card
 * and the "What is playing?" reply, and info is the text shown by "Song story".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AiChatScreen(
    artist: String,
    title: String,
    info: String,
    onClose: () -> Unit
) {
    // These use remember, not rememberSaveable, so the question, the answer and the request handle
    // are reset whenever this composable is recreated, for example on a configuration change.
    var question by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("Hey there! You're tuned into AI Revival.\nHow can I help you today?") }
    val scope = rememberCoroutineScope()
    // Null until the first question; only the newest request is kept, so at most one reply can
    // still be pending.
    var request by remember { mutableStateOf<Job?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        val scrollState = rememberScrollState()
        // This is read on every recomposition, and the LaunchedEffect below is keyed on it, so the
        // effect restarts whenever the keyboard flips between shown and hidden.
        val imeVisible = WindowInsets.isImeVisible

        // Scroll to the bottom once the keyboard has opened, back to the top when it closes
        LaunchedEffect(imeVisible) {
            if (imeVisible) {
                // maxValue is read after the wait, so it reflects the layout at that moment and
                // not the instant the flag changed. If the keyboard closes during the wait, the
                // effect restarts and this scroll never runs.
                delay(300)
                scrollState.animateScrollTo(scrollState.maxValue)
            } else {
                scrollState.animateScrollTo(0)
            }
        }
        // imePadding comes after verticalScroll, so the keyboard inset is added inside the
        // scrolled content and raises maxValue. That gives the effect above room to scroll the
        // input field and button into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .imePadding()
                .padding(horizontal = 20.dp)
                .padding(top = 50.dp, bottom = 20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "‹",
                    color = Color.White,
                    fontSize = 40.sp,
                    modifier = Modifier.clickable { onClose() }
                )

                Spacer(Modifier.weight(1f))

                Text(
                    text = "NOVA",
                    color = Color.White,
                    fontSize = 26.sp,
                    letterSpacing = 4.sp
                )

                Spacer(Modifier.weight(1f))

                // This invisible text uses the same 40sp size as the back arrow, so the two
                // weighted spacers split equal widths and NOVA stays centred.
                Text(
                    text = " ",
                    fontSize = 40.sp
                )
            }

            Spacer(Modifier.height(8.dp))

            Text(
                text = "THE VOICE OF AI REVIVAL",
                color = Color(0xFFF1D27A),
                fontSize = 13.sp,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(24.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .border(
                        1.dp,
                        Color(0x88F1D27A),
                        RoundedCornerShape(24.dp)
                    )
                    .padding(20.dp)
            ) {
                Column {
                    Text(
                        text = "NOW PLAYING",
                        color = Color(0xFFF1D27A),
                        fontSize = 12.sp,
                        letterSpacing = 2.sp
                    )

                    Spacer(Modifier.height(10.dp))

                    Text(
                        text = artist,
                        color = Color.White,
                        fontSize = 20.sp
                    )

                    // Shows the part of title before the first "(", or the whole title if it has
                    // none. For example, "Night Drive (Prod. Kay)" shows "Night Drive".
                    Text(
                        text = title.substringBefore("(").trim(),
                        color = Color.White,
                        fontSize = 25.sp,
                        lineHeight = 29.sp
                    )

                    // With "" as the fallback, a title without "(" gives a blank producer and this
                    // block is skipped. "Night Drive (Prod. Kay)" gives "Prod. Kay)", and
                    // removeSuffix leaves "Prod. Kay". If text follows the ")", the suffix stays.
                    val producer =
                        title.substringAfter("(", "").removeSuffix(")")

                    if (producer.isNotBlank()) {
                        Spacer(Modifier.height(5.dp))

                        Text(
                            text = producer,
                            color = Color(0xFFF1D27A),
                            fontSize = 15.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(22.dp))

            Text(
                text = "Ask NOVA anything about the music, the current track, the story behind it, or the AI Revival world.",
                color = Color(0xFFB8B8B8),
                fontSize = 15.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(20.dp))

            // Two 1dp lines with weight 1f split the width left over by the glyph equally, so the
            // glyph sits in the middle.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(Color(0x55F1D27A))
                )

                Text(
                    text = "  ✧  ",
                    color = Color(0xFFF1D27A),
                    fontSize = 22.sp
                )

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(Color(0x55F1D27A))
                )
            }

            Spacer(Modifier.height(18.dp))

            // This is a separate scroll state from the outer column. The answer box has a fixed
            // 190dp height, so a long answer scrolls inside it without changing the page layout.
            val answerScroll = rememberScrollState()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .border(
                        1.dp,
                        Color(0x88F1D27A),
                        RoundedCornerShape(20.dp)
                    )
                    .background(Color(0xFF050505))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(answerScroll)
                        .padding(18.dp)
                ) {
                    Text(
                        text = "NOVA",
                        color = Color(0xFFF1D27A),
                        fontSize = 13.sp,
                        letterSpacing = 2.sp
                    )

                    Spacer(Modifier.height(10.dp))

                    Text(
                        text = answer,
                        color = Color.White,
                        fontSize = 16.sp,
                        lineHeight = 23.sp
                    )
                }
            }

            // Each edit replaces question in full; nothing here trims or limits its length.
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                label = { Text("Your question") },
                placeholder = { Text("NOVA, tell me the story behind this track…") },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFFF1D27A),
                    focusedBorderColor = Color(0xFFF1D27A),
                    unfocusedBorderColor = Color(0x66F1D27A),
                    focusedLabelColor = Color(0xFFF1D27A),
                    unfocusedLabelColor = Color(0xFFB8B8B8)
                )
            )

            Spacer(Modifier.height(14.dp))

            // clip comes before clickable, so the ripple follows the rounded shape. padding comes
            // after it, so the whole padded area responds to taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF1D27A))
                    .clickable {
                        // isBlank is also true for whitespace-only input, so spaces alone never
                        // start a request.
                        if (question.isBlank()) {
                            answer = "Write a question first."
                        } else {
                            // The text is copied before question is cleared on the next lines,
                            // because the coroutine runs later and reading question then would
                            // give the emptied value.
                            val userQuestion = question
                            // This waiting text stays until askNova returns, or until a shortcut
                            // or another question replaces it.
                            answer = "Thinking..."
                            question = ""

                            // The coroutine belongs to rememberCoroutineScope, so it is cancelled
                            // when this screen leaves composition and answer is then never set.
                            // A new question cancels the request still waiting for the one before,
                            // so a late reply to it never overwrites the newer answer.
                            request?.cancel()
                            request = scope.launch {
                                // The result is assigned only if the coroutine was not cancelled
                                // first, by a newer question or by leaving the screen.
                                answer = askNova(userQuestion)
                            }
                        }
                    }
                    .padding(vertical = 17.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "ASK NOVA",
                    color = Color.Black,
                    fontSize = 15.sp,
                    letterSpacing = 3.sp
                )
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center
            ) {
                // The three shortcuts set answer directly, without calling askNova or cancelling
                // request. A reply still pending therefore replaces their text when it arrives.
                Text(
                    text = "What is playing?",
                    color = Color(0xFFF1D27A),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable {
                        // This uses the full title, parenthesised part included, unlike the card
                        // above, which splits it in two.
                        answer = "Now Playing:\n\n$artist\n$title"
                    }
                )

                Text(
                    text = "  •  ",
                    color = Color(0xFFF1D27A),
                    fontSize = 14.sp
                )

                Text(
                    text = "Song story",
                    color = Color(0xFFF1D27A),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable {
                        // A blank or whitespace-only info shows the fallback message instead of an
                        // empty answer box.
                        answer = if (info.isBlank()) {
                            "No AI Story is available for this track yet."
                        } else {
                            info
                        }
                    }
                )

                Text(
                    text = "  •  ",
                    color = Color(0xFFF1D27A),
                    fontSize = 14.sp
                )

                Text(
                    text = "Is it original?",
                    color = Color(0xFFF1D27A),
                    fontSize = 14.sp,
                    modifier = Modifier.clickable {
                        answer =
                            "No. This is an AI-generated reinterpretation inspired by the original song."
                    }
                )
            }

            // This gap adds to the column's 20dp bottom padding, so the scrolled content ends with
            // space below the shortcut row.
            Spacer(Modifier.height(18.dp))

        }
    }
}
