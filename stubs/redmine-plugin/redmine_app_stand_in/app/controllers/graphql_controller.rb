# Stand-in (stubs/): POST graphql answering the one query the app sends, issue(id).availableWatchers(q):
# the project's principals that may watch the issue, matching q, less its watchers.
class GraphqlController < ApplicationController
  accept_api_auth :execute
  before_action :require_login

  def execute
    return render_graphql_error('Only issue.availableWatchers is served') unless params[:query].to_s.include?('availableWatchers')

    variables = params[:variables] || {}
    issue = Issue.visible.find_by(id: variables[:id])
    return render(json: {data: {issue: nil}}) unless issue
    return render_graphql_error('Not allowed to add watchers') unless User.current.allowed_to?(:add_issue_watchers, issue.project)

    principals = issue.project.principals.assignable_watchers.sorted.like(variables[:q]).to_a - issue.watcher_users
    principals.reject! {|principal| principal.is_a?(User) && !issue.visible?(principal)}
    render json: {data: {issue: {availableWatchers: principals.map {|principal| {id: principal.id.to_s, name: principal.name}}}}}
  end

  private

  def render_graphql_error(message)
    render json: {errors: [{message: message}]}
  end
end
