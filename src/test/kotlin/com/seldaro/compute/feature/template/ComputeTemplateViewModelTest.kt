/*
 * Checks ComputeTemplateViewModel against a running back end. Records are seeded straight on the
 * server through onServer, and the view-model method under test runs through StandIn.call or
 * StandIn.answer. The resulting state is then read back from the allTemplates, currentTemplate,
 * marketplaceTemplates or error flows. Names and search words carry a random UUID, so each test
 * matches only the records it made itself, whatever else the back end holds. The draft and
 * approved helpers build the review states that the marketplace tests depend on.
 */
package com.seldaro.compute.feature.template

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.ComputeTemplateParameter
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ComputeTemplateViewModelTest {

    /**
     * The let discards the value of StandIn.baseUrl, so only the read itself is kept, and it
     * happens before the view model is resolved from the global Koin instance.
     */
    private val vm: ComputeTemplateViewModel = StandIn.baseUrl.let { KoinPlatform.getKoin().get() }

    /**
     * Appends a random UUID, so unique("tpl") gives "tpl-" followed by 36 characters, and names or
     * query words made here don't collide with other records.
     */
    private fun unique(prefix: String) = "$prefix-${UUID.randomUUID()}"

    /** Sets up a template on the back end directly, past the view model and its repository. */
    private inline fun <reified REQ> onServer(path: String, request: REQ): ComputeTemplate =
        StandIn.agent<REQ, RetrieveComputeTemplateResponse>("", path, request).payload!!

    /**
     * The command is always "run " plus the name, which the retrieve test checks to tie the
     * fetched template to this draft.
     */
    private fun draft(name: String = unique("tpl"), tags: List<String> = emptyList()) =
        onServer("/templates/create", CreateComputeTemplateRequest(name = name, commandTemplate = "run $name", tags = tags))

    /**
     * Walks a template through the whole review path: create (draft), submit for review (pending),
     * then review with approve = true. It returns the answer of the last step, so the caller gets
     * the approved state rather than the draft.
     */
    private fun approved(name: String = unique("tpl"), tags: List<String> = emptyList()): ComputeTemplate {
        val id = draft(name, tags).templateId
        onServer("/templates/marketplace/submit", SubmitTemplateForReviewRequest(id))
        return onServer("/templates/marketplace/review", ReviewComputeTemplateRequest(id, approve = true))
    }

    @Test
    fun listTemplatesHoldsTemplatesCreatedOnTheBackEnd() {
        val created = draft()
        // The call must report true before the list is inspected. The await then looks for a list
        // holding the new id, and single also fails if that id appears more than once.
        assertTrue(StandIn.call { vm.listTemplates(ListComputeTemplatesRequest(), it) })
        val listed = vm.allTemplates.await { list -> list.orEmpty().any { it.templateId == created.templateId } }
        assertEquals(created.name, listed!!.single { it.templateId == created.templateId }.name)
    }

    @Test
    fun retrieveTemplateSetsCurrentTemplateAndAnUnknownIdFails() {
        val created = draft()
        assertTrue(StandIn.call { vm.retrieveTemplate(RetrieveComputeTemplateRequest(created.templateId), it) })
        assertEquals("run ${created.name}", vm.currentTemplate.await { it?.templateId == created.templateId }!!.commandTemplate)

        // An id that was never created makes the call report false and leaves this exact message
        // in error.
        assertFalse(StandIn.call { vm.retrieveTemplate(RetrieveComputeTemplateRequest("tpl_unknown"), it) })
        assertEquals("Failed to retrieve template", vm.error.await { it != null })
    }

    @Test
    fun createTemplateMakesADraftThatLeadsTheList() {
        val name = unique("create")
        // No tags, category or parameters are passed, so what is checked is only the starting
        // state of a new template: a private draft.
        assertTrue(StandIn.call { vm.createTemplate(CreateComputeTemplateRequest(name = name, commandTemplate = "echo"), it) })
        val current = vm.currentTemplate.await { it?.name == name }!!
        assertEquals("draft", current.reviewStatus)
        assertEquals("private", current.visibility)
        // The created template must equal currentTemplate and be the first element of
        // allTemplates, so creation must put it at the head of the list, not at its end.
        assertEquals(current, vm.allTemplates.await { it.orEmpty().firstOrNull()?.name == name }!!.first())
    }

    @Test
    fun submitFromTemplateFillsParametersFromGivenValuesAndDefaults() {
        val template = onServer(
            "/templates/create",
            CreateComputeTemplateRequest(
                name = unique("submit"),
                commandTemplate = "greet {{greeting}} {{target}}",
                argsTemplate = listOf("--to={{target}}", "--say={{greeting}}"),
                envTemplate = mapOf("GREETING" to "{{greeting}}!", "TARGET" to "{{target}}"),
                parameters = listOf(
                    ComputeTemplateParameter(name = "greeting", defaultValue = "hello"),
                    ComputeTemplateParameter(name = "target", defaultValue = "nobody", required = true),
                ),
            ),
        )
        val target = unique("world")
        // The defaults are greeting=hello and target=nobody, and the given map sets only target,
        // which overrides its default. So "greet {{greeting}} {{target}}" becomes "greet hello
        // world-<uuid>", the args become "--to=world-<uuid>" and "--say=hello", and GREETING
        // becomes "hello!" with the literal "!" kept.
        val job = StandIn.answer<ComputeJob?> {
            vm.submitFromTemplate(SubmitFromTemplateRequest(template.templateId, mapOf("target" to target)), it)
        }
        assertNotNull(job)
        // A job made from a template starts QUEUED, like any submitted job.
        assertEquals("QUEUED", job.status)
        assertEquals("greet hello $target", job.command)
        assertEquals(listOf("--to=$target", "--say=hello"), job.args)
        assertEquals(mapOf("GREETING" to "hello!", "TARGET" to target), job.environmentVariables)
    }

    @Test
    fun submitForReviewMakesTheTemplatePending() {
        val id = draft().templateId
        assertTrue(StandIn.call { vm.submitForReview(SubmitTemplateForReviewRequest(id), it) })
        // Submitting a draft moves it to pending and also makes it the view model's current
        // template.
        assertEquals("pending", vm.currentTemplate.await { it?.templateId == id }!!.reviewStatus)
    }

    @Test
    fun reviewTemplateApprovesOrRejectsWithItsNote() {
        // Both drafts are submitted on the server, so each is already pending before the view
        // model reviews it; yes and no hold their ids.
        val (yes, no) = List(2) { draft().templateId.also { id -> onServer("/templates/marketplace/submit", SubmitTemplateForReviewRequest(id)) } }

        assertTrue(StandIn.call { vm.reviewTemplate(ReviewComputeTemplateRequest(yes, approve = true, note = "fine"), it) })
        val approved = vm.currentTemplate.await { it?.templateId == yes }!!
        // Approval must set status, visibility and note together. publishedAt is only checked for
        // presence, since its value is a time.
        assertEquals(listOf("approved", "public", "fine"), listOf(approved.reviewStatus, approved.visibility, approved.reviewNote))
        assertNotNull(approved.publishedAt)

        assertTrue(StandIn.call { vm.reviewTemplate(ReviewComputeTemplateRequest(no, approve = false, note = "too vague"), it) })
        val rejected = vm.currentTemplate.await { it?.templateId == no }!!
        // A rejected template keeps the private visibility it had as a draft, and the note is
        // stored on rejection too.
        assertEquals(listOf("rejected", "private", "too vague"), listOf(rejected.reviewStatus, rejected.visibility, rejected.reviewNote))
    }

    @Test
    fun listMarketplaceTemplatesHoldsOnlyApprovedMatches() {
        val word = unique("market")
        val published = approved(tags = listOf(word))
        draft(name = "draft $word")
        // The draft's name holds the same unique word but is never submitted, and the query is
        // sent upper-cased. The one-element result therefore checks that matching ignores case and
        // that only approved templates are listed; the published template matches through its tag
        // alone.
        assertTrue(StandIn.call { vm.listMarketplaceTemplates(ListMarketplaceComputeTemplatesRequest(query = word.uppercase()), it) })
        val listed = vm.marketplaceTemplates.await { list -> list.orEmpty().any { it.templateId == published.templateId } }
        assertEquals(listOf(published.templateId), listed!!.map { it.templateId })
    }

    @Test
    fun installTemplateMakesAPrivateCopyAndCountsTheInstall() {
        val original = approved()
        val copy = StandIn.answer<ComputeTemplate?> { vm.installTemplate(InstallComputeTemplateRequest(original.templateId), it) }!!
        // installTemplate answers the copy itself. Its id must differ from the original's while
        // the name carries over, and it starts as a private draft even though the original is
        // approved and public.
        assertNotEquals(original.templateId, copy.templateId)
        assertEquals(listOf(original.name, "private", "draft"), listOf(copy.name, copy.visibility, copy.reviewStatus))
        assertEquals(copy, vm.currentTemplate.await { it?.templateId == copy.templateId })

        // The original is read back with retrieveTemplate because currentTemplate now holds the
        // copy. The original was created in this test, so exactly one install has been counted.
        assertTrue(StandIn.call { vm.retrieveTemplate(RetrieveComputeTemplateRequest(original.templateId), it) })
        assertEquals(1L, vm.currentTemplate.await { it?.templateId == original.templateId }!!.installCount)
    }
}
